package io.ixlatra.appfuse.error;

import java.util.Objects;

import org.springframework.http.ProblemDetail;

/**
 * Returns the minimal response only.
 */
public final class MinimalErrorDisclosurePolicy implements ErrorDisclosurePolicy {

    /**
     * Returns the minimal response unchanged.
     */
    @Override
    public ProblemDetail disclose(ProblemDetail detailed, ProblemDetail minimal, Throwable cause) {
        return Objects.requireNonNull(minimal, "minimal must not be null");
    }
}
