package io.ixlatra.appfuse.error;

import org.springframework.http.ProblemDetail;

/**
 * Chooses the error payload returned for an exception.
 */
@FunctionalInterface
public interface ErrorDisclosurePolicy {

    /**
     * Returns the problem payload to write to the HTTP response.
     *
     * @param detailed full response built by the exception mapper
     * @param minimal minimal representation of the same status/type
     * @param cause original exception
     * @return the response payload
     */
    ProblemDetail disclose(ProblemDetail detailed, ProblemDetail minimal, Throwable cause);
}
