package io.ixlatra.appfuse.error;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import org.springframework.http.ProblemDetail;

/**
 * Adds diagnostic extension members to the detailed response. Opt in only when
 * the client is trusted and the application does not treat stack traces or
 * internal messages as sensitive information.
 */
public final class MaximalErrorDisclosurePolicy implements ErrorDisclosurePolicy {

    public static final int DEFAULT_MAX_STACK_TRACE_CHARS = 16 * 1024;

    private static final String TRUNCATED_SUFFIX = "\n... [truncated]";

    private final int maxStackTraceChars;

    /**
     * Creates a policy with a 16 KiB stack-trace limit.
     */
    public MaximalErrorDisclosurePolicy() {
        this(DEFAULT_MAX_STACK_TRACE_CHARS);
    }

    /**
     * Creates a policy with an explicit stack-trace character limit.
     */
    public MaximalErrorDisclosurePolicy(int maxStackTraceChars) {
        if (maxStackTraceChars <= 0) {
            throw new IllegalArgumentException("maxStackTraceChars must be greater than zero");
        }
        this.maxStackTraceChars = maxStackTraceChars;
    }

    /**
     * Returns a detailed response copy enriched with diagnostic properties.
     */
    @Override
    public ProblemDetail disclose(ProblemDetail detailed, ProblemDetail minimal, Throwable cause) {
        ProblemDetail exposed = copy(Objects.requireNonNull(detailed, "detailed must not be null"));

        if (cause == null) {
            return exposed;
        }

        exposed.setProperty("exceptionType", cause.getClass().getName());
        exposed.setProperty("exceptionMessage", cause.getMessage());
        exposed.setProperty("stackTrace", stackTrace(cause, maxStackTraceChars));
        return exposed;
    }

    /**
     * Copies a response before enriching it.
     *
     * @param source response produced by the exception mapper
     * @return a new response with the same standard and custom members
     */
    private static ProblemDetail copy(ProblemDetail source) {
        ProblemDetail copy = ProblemDetail.forStatus(source.getStatus());
        copy.setType(source.getType());
        copy.setTitle(source.getTitle());
        copy.setDetail(source.getDetail());
        copy.setInstance(source.getInstance());
        if (source.getProperties() != null) {
            source.getProperties().forEach(copy::setProperty);
        }
        return copy;
    }

    /**
     * Writes and truncates the stack trace to the configured character limit.
     */
    private static String stackTrace(Throwable cause, int limit) {
        StringWriter writer = new StringWriter();
        cause.printStackTrace(new PrintWriter(writer));
        String trace = writer.toString();

        if (trace.length() <= limit) {
            return trace;
        }
        if (limit <= TRUNCATED_SUFFIX.length()) {
            return TRUNCATED_SUFFIX.substring(0, limit);
        }
        return trace.substring(0, limit - TRUNCATED_SUFFIX.length()) + TRUNCATED_SUFFIX;
    }
}
