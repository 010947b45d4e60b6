/*
 * An ApplicationException for a conflict. The message and its params are passed unchanged to the
 * base class.
 */
package io.ixlatra.appfuse.exception;

public class ConflictException extends ApplicationException {
    public ConflictException(final String message, final Object... params) {
        super(message, params);
    }

    public ConflictException(final String message, final Throwable cause, final Object... params) {
        super(message, cause, params);
    }
}
