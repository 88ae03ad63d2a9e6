package dorlaren.android.customer.map.remote;

/**
 * The server answered 403: it refused the key sent with the request.
 */
public class HTTPForbiddenAccessException extends Exception {
}
