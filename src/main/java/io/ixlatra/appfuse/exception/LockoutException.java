/*
 * Application exception for lockout cases that adds no state and passes the template, the optional
 * cause and the arguments unchanged.
 */
package io.ixlatra.appfuse.exception;

public class LockoutException extends ApplicationException {
    public LockoutException(final String format, final Object... params) {
        super(format, params);
    }

    public LockoutException(final String format, final Throwable cause, final Object... params) {
        super(format, cause, params);
    }
}
