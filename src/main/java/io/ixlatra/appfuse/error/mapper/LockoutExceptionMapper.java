/*
 * Maps a login lockout to a 423 Locked problem. The exception's message becomes the detail, and a
 * fixed error code plus the exception's format and parameters are attached for the frontend and
 * for localisation.
 */
package io.ixlatra.appfuse.error.mapper;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ProblemDetailFactory;
import io.ixlatra.appfuse.exception.LockoutException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;

public class LockoutExceptionMapper implements ExceptionMapper<LockoutException> {

    private static final String TYPE_BASE = "urn:appfuse:error:";

    @Override
    public boolean supports(Exception exception) {
        return exception instanceof LockoutException;
    }

    @Override
    public ProblemDetail map(LockoutException ex) {
        // Built directly from HttpStatus.LOCKED because ProblemDetailFactory is not used here to
        // create a lockout status.
        ProblemDetail problem = ProblemDetail.forStatus(HttpStatus.LOCKED);
        problem.setType(java.net.URI.create(TYPE_BASE + "login-temporarily-locked"));
        problem.setTitle("Login Temporarily Locked");
        problem.setDetail(ex.getMessage());
        // Add errorCode property for frontend and i18n support
        ProblemDetailFactory.withErrorCode(problem, "login-temporarily-locked");
        ProblemDetailFactory.withI18n(problem, ex.getFormat(), ex.getParams());
        return problem;
    }
}
