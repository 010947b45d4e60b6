/*
 * Application exception for failed data conversion that defaults to "Conversion failed." and
 * passes the template, the cause and the arguments to the parent.
 */
package io.ixlatra.appfuse.exception;

public class InvalidDataException extends ApplicationException {
    private static final String MESSAGE = "Conversion failed.";

    public InvalidDataException() {
        this(MESSAGE);
    }

    public InvalidDataException(final String message, final Object... params) {
        super(message, params);
    }

    public InvalidDataException(final String message, final Throwable cause, final Object... params) {
        super(message, cause, params);
    }

    public InvalidDataException(final Throwable cause) {
        // Reading the message of a null cause throws NullPointerException.
        super(cause.getMessage(), cause);
    }
}
