/*
 * An ApplicationException for something not found. The message, optional cause and params go
 * straight to the base class.
 */
package io.ixlatra.appfuse.exception;

public class NotFoundException extends ApplicationException {
    public NotFoundException(final String message, final Object... params) {
        super(message, params);
    }

    public NotFoundException(final String message, final Throwable cause, final Object... params) {
        super(message, cause, params);
    }
}
