/*
 * Checked exception that only wraps an underlying cause.
 */
package dorlaren.android.customer.map.remote;

public class FatalException extends Exception {

    public FatalException(Throwable cause) {
        super(cause);
    }

}
