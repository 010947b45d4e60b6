/*
 * Unchecked exception that keeps a message template and its arguments and renders them only when
 * getMessage is called, so the superclass message stays null and toString shows the rendered text.
 * Templates use either indexed ${n} placeholders or String.format specifiers, and a null template
 * renders as the default text.
 */
package io.ixlatra.appfuse.exception;

import lombok.Getter;

public class ApplicationException extends RuntimeException {
    private static final String MESSAGE = "An Application Error Has Occurred.";

    @Getter
    private final String format;
    @Getter
    private final transient Object[] params;

    public ApplicationException() {
        this(MESSAGE);
    }

    public ApplicationException(final String message, final Throwable cause, final Object... params) {
        super(null, cause);
        this.format = message;
        this.params = params != null ? params : new Object[0];
    }

    public ApplicationException(final Throwable cause) {
        super(null, cause);
        // A null cause throws NullPointerException here, and a cause without a message leaves
        // format null, so the default text is shown.
        this.format = cause.getMessage();
        this.params = new Object[0];
    }

    public ApplicationException(final String message, final Object... params) {
        super((String) null);
        this.format = message;
        this.params = params != null ? params : new Object[0];
    }

    private String formatMessage() {
        if (format == null) {
            return MESSAGE;
        }
        if (params == null || params.length == 0) {
            return format;
        }
        // Indexed placeholders: replace ${0}, ${1}, etc.
        if (format.contains("${")) {
            String result = format;
            for (int i = 0; i < params.length; i++) {
                final String placeholder = "${" + i + "}";
                if (result.contains(placeholder)) {
                    result = result.replace(placeholder, String.valueOf(params[i]));
                }
            }
            return result;
        }
        // Printf style: use String.format()
        try {
            return String.format(format, params);
        } catch (final Exception e) {
            return format;
        }
    }

    @Override
    public String getMessage() {
        return formatMessage();
    }

    @Override
    public String toString() {
        final String message = getMessage();
        final String className = getClass().getName();
        return message != null ? className + ": " + message : className;
    }
}
