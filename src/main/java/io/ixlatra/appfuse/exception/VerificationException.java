/*
 * Application exception for failed verification that defaults to "Verification failed."; every
 * constructor delegates to the parent, so message rendering follows its placeholder rules.
 */
package io.ixlatra.appfuse.exception;

public class VerificationException extends ApplicationException {
    private static final String MESSAGE = "Verification failed.";

    public VerificationException() {
        this(MESSAGE);
    }

    public VerificationException(final String message, final Object... params) {
        super(message, params);
    }

    public VerificationException(final String message, final Throwable cause, final Object... params) {
        super(message, cause, params);
    }

    public VerificationException(final Throwable cause) {
        // Reading the message of a null cause throws NullPointerException before the parent
        // constructor runs.
        super(cause.getMessage(), cause);
    }
}
