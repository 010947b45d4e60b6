package io.ixlatra.appfuse.error;

import org.springframework.http.ProblemDetail;

public interface ExceptionMapper<T extends Exception> {
   
    /**
     * Indicates whether this mapper can map the given exception.
     */
    boolean supports(Exception exception);

    /**
     * Maps the supported exception to a {@link ProblemDetail}.
     */
    ProblemDetail map(T exception);
}
