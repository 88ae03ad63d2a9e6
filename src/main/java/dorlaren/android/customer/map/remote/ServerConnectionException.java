/*
 * Checked exception that carries either an underlying cause or a plain message.
 */
package dorlaren.android.customer.map.remote;

public class ServerConnectionException extends Exception {

    public ServerConnectionException(Throwable cause) {
        super(cause);
    }

    public ServerConnectionException(String message) {
        super(message);
    }
}
