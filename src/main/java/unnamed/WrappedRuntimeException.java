/*
 * Unchecked exception passing its message and cause straight to RuntimeException.
 */
package unnamed;

public class WrappedRuntimeException extends java.lang.RuntimeException {
    public WrappedRuntimeException(final String message, final java.lang.Throwable cause) {
        super(message, cause);
    }
}
