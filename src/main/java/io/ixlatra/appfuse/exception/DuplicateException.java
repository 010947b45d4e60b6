/*
 * An ApplicationException for a duplicate. The message, optional cause and params are passed
 * unchanged to the base class.
 */
package io.ixlatra.appfuse.exception;

public class DuplicateException extends ApplicationException {
    public DuplicateException(final String message, final Object... params) {
        super(message, params);
    }

    public DuplicateException(final String message, final Throwable cause, final Object... params) {
        super(message, cause, params);
    }
}
