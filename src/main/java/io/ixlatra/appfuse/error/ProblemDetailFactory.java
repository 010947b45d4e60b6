package io.ixlatra.appfuse.error;

import io.ixlatra.appfuse.exception.Violation;
import io.ixlatra.appfuse.security.auth.LoginPolicyDeniedException;
import io.ixlatra.appfuse.security.auth.RefreshSessionRejectedException;

import java.net.URI;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Creates ProblemDetail error responses for common HTTP status codes.
 * All factory methods return properly populated ProblemDetail instances.
 */
public final class ProblemDetailFactory {

    private static final String TYPE_BASE_URI = "urn:appfuse:error:";

    private ProblemDetailFactory() {
    }

    /**
     * Creates a ProblemDetail with the given status and detail message.
     *
     * @param status the HTTP status
     * @param detail the human-readable error detail
     * @return a properly populated ProblemDetail
     */
    public static ProblemDetail create(HttpStatus status, String detail) {
        ProblemDetail problem = ProblemDetail.forStatus(status);
        problem.setDetail(detail);
        return problem;
    }

    /**
     * Creates a ProblemDetail with the given status, type, and detail message.
     * The type is used to build the type URI as {@code urn:appfuse:error:<type>}.
     *
     * @param status the HTTP status
     * @param type the machine-readable type (appended to the type URI)
     * @param detail the human-readable error detail
     * @return a properly populated ProblemDetail
     */
    public static ProblemDetail create(HttpStatus status, String type, String detail) {
        ProblemDetail problem = create(status, detail);
        problem.setType(URI.create(TYPE_BASE_URI + type));
        return problem;
    }

    // ---- 4xx Client Errors ----

    /**
     * Creates a 400 Bad Request ProblemDetail.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 400
     */
    public static ProblemDetail badRequest(String detail) {
        return create(HttpStatus.BAD_REQUEST, "bad-request", detail);
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401
     */
    public static ProblemDetail unauthorized(String detail) {
        return create(HttpStatus.UNAUTHORIZED, "unauthorized", detail);
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail with the account locked error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=account-locked
     */
    public static ProblemDetail accountLocked(String detail) {
        ProblemDetail problem = coded(HttpStatus.UNAUTHORIZED, "account-locked", detail);
        problem.setTitle("Account Locked");
        return problem;
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail with the account disabled error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=account-disabled
     */
    public static ProblemDetail accountDisabled(String detail) {
        ProblemDetail problem = coded(HttpStatus.UNAUTHORIZED, "account-disabled", detail);
        problem.setTitle("Account Disabled");
        return problem;
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail with the account expired error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=account-expired
     */
    public static ProblemDetail accountExpired(String detail) {
        ProblemDetail problem = coded(HttpStatus.UNAUTHORIZED, "account-expired", detail);
        problem.setTitle("Account Expired");
        return problem;
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail with the credentials expired error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=credentials-expired
     */
    public static ProblemDetail credentialsExpired(String detail) {
        ProblemDetail problem = coded(HttpStatus.UNAUTHORIZED, "credentials-expired", detail);
        problem.setTitle("Credentials Expired");
        return problem;
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail with the bad credentials error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=bad-credentials
     */
    public static ProblemDetail badCredentials(String detail) {
        ProblemDetail problem = coded(HttpStatus.UNAUTHORIZED, "bad-credentials", detail);
        problem.setTitle("Bad Credentials");
        return problem;
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail with the insufficient authentication error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=authentication-required
     */
    public static ProblemDetail authenticationRequired(String detail) {
        return coded(HttpStatus.UNAUTHORIZED, "authentication-required", detail);
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail for an invalid or expired access token.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=access-token-invalid
     */
    public static ProblemDetail accessTokenInvalid(String detail) {
        return coded(HttpStatus.UNAUTHORIZED, "access-token-invalid", detail);
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail for an invalid or expired refresh session.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=refresh-session-invalid
     */
    public static ProblemDetail refreshSessionInvalid(String detail) {
        return coded(HttpStatus.UNAUTHORIZED, "refresh-session-invalid", detail);
    }

    /**
     * Creates a 401 Unauthorized ProblemDetail for invalid application login credentials.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 401 and errorCode=invalid-credentials
     */
    public static ProblemDetail invalidCredentials(String detail) {
        return coded(HttpStatus.UNAUTHORIZED, "invalid-credentials", detail);
    }

    /**
     * Creates a 503 Service Unavailable ProblemDetail for backend authentication service failures.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 503
     */
    public static ProblemDetail authenticationServiceUnavailable(String detail) {
        return coded(HttpStatus.SERVICE_UNAVAILABLE, "authentication-service-unavailable", detail);
    }

    /**
     * Maps a Spring Security authentication failure to a machine-readable ProblemDetail.
     *
     * @param exception the authentication failure
     * @return the ProblemDetail for the failure
     */
    public static ProblemDetail authenticationFailure(AuthenticationException exception) {
        if (exception instanceof AuthenticationServiceException) {
            return authenticationServiceUnavailable(exception.getMessage());
        }
        if (exception instanceof RefreshSessionRejectedException) {
            return refreshSessionInvalid(exception.getMessage());
        }
        if (exception instanceof InsufficientAuthenticationException) {
            return authenticationRequired(exception.getMessage());
        }
        if (exception instanceof DisabledException) {
            return accountDisabled(exception.getMessage());
        }
        if (exception instanceof LockedException) {
            return accountLocked(exception.getMessage());
        }
        if (exception instanceof AccountExpiredException) {
            return accountExpired(exception.getMessage());
        }
        if (exception instanceof CredentialsExpiredException) {
            return credentialsExpired(exception.getMessage());
        }
        if (exception instanceof LoginPolicyDeniedException) {
            return coded(HttpStatus.UNAUTHORIZED, "login-policy-denied", exception.getMessage());
        }
        if (exception instanceof UsernameNotFoundException) {
            return coded(HttpStatus.UNAUTHORIZED, "username-not-found", exception.getMessage());
        }
        if (exception instanceof BadCredentialsException) {
            return badCredentials(exception.getMessage());
        }
        return coded(HttpStatus.UNAUTHORIZED, "authentication-failed", exception.getMessage());
    }

    /**
     * Creates a 403 Forbidden ProblemDetail with the insufficient permission error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 403 and errorCode=insufficient-permission
     */
    public static ProblemDetail insufficientPermission(String detail) {
        return coded(HttpStatus.FORBIDDEN, "insufficient-permission", detail);
    }

    /**
     * Creates a 403 Forbidden ProblemDetail with the generic forbidden error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 403 and errorCode=forbidden
     */
    public static ProblemDetail forbidden(String detail) {
        return coded(HttpStatus.FORBIDDEN, "forbidden", detail);
    }

    /**
     * Creates a 404 Not Found ProblemDetail with the not-found type.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 404 and type not-found
     */
    public static ProblemDetail notFound(String detail) {
        return create(HttpStatus.NOT_FOUND, "not-found", detail);
    }

    /**
     * Creates a 409 Conflict ProblemDetail with the conflict type.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 409 and type conflict
     */
    public static ProblemDetail conflict(String detail) {
        return create(HttpStatus.CONFLICT, "conflict", detail);
    }

    /**
     * Creates a 422 Unprocessable Entity ProblemDetail with the business-rule-violation type.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 422 and type business-rule-violation
     */
    public static ProblemDetail unprocessableEntity(String detail) {
        return create(HttpStatus.UNPROCESSABLE_ENTITY, "business-rule-violation", detail);
    }

    // ---- 5xx Server Errors ----

    /**
     * Creates a 500 Internal Server Error ProblemDetail with the internal error error code.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 500 and errorCode=internal-error
     */
    public static ProblemDetail internalError(String detail) {
        return coded(HttpStatus.INTERNAL_SERVER_ERROR, "internal-error", detail);
    }

    /**
     * Creates a 502 Bad Gateway ProblemDetail with the bad-gateway type.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 502 and type bad-gateway
     */
    public static ProblemDetail badGateway(String detail) {
        return create(HttpStatus.BAD_GATEWAY, "bad-gateway", detail);
    }

    /**
     * Creates a 503 Service Unavailable ProblemDetail with the service-unavailable type.
     *
     * @param detail the error detail
     * @return a properly populated ProblemDetail with status 503 and type service-unavailable
     */
    public static ProblemDetail serviceUnavailable(String detail) {
        return create(HttpStatus.SERVICE_UNAVAILABLE, "service-unavailable", detail);
    }
    
    /**
     * Creates a 400 ProblemDetail for field-level validation failures (errorCode=validation-error).
     * The violations set is conditionally added as a property: {@code "violations"}.
     *
     * @param detail the error detail
     * @param violations the set of field-level violations
     * @return a properly populated ProblemDetail with errorCode=validation-error 
     */
    public static ProblemDetail validationError(String detail, Set<Violation> violations) {
        ProblemDetail problem = coded(HttpStatus.BAD_REQUEST, "validation-error", detail);
        if(violations != null && !violations.isEmpty()) {
            problem.setProperty("violations", violations);
        }
        return problem;
    }
    
    // ---- Error Code ----
    /**
     * Adds a machine-readable {@code errorCode} extension member.
     *
     * @param problem the problem detail to modify
     * @param errorCode the error code string for programmatic identification
     * @return the same ProblemDetail instance with the errorCode property added
     */
    public static ProblemDetail withErrorCode(ProblemDetail problem, String errorCode) {
        if (errorCode != null) {
            problem.setProperty("errorCode", errorCode);
        }
        return problem;
    }

    private static ProblemDetail coded(HttpStatus status, String code, String detail) {
        return withErrorCode(create(status, code, detail), code);
    }    
    
    // ---- Internationalisation (i18n) Support ----

    /**
     * Enriches a ProblemDetail with i18n information for client-side translation.
     * The mapper conditionally sets:
     * properties "format" with the code-named format key of the message.
     * properties "params" with the message parameters if they exist.
     *
     * @param problem the problem detail to enrich
     * @param format the code-named format string
     * @param params the code-specific message parameters
     * @return the same ProblemDetail instance with the i18n properties added
     */
    public static ProblemDetail withI18n(ProblemDetail problem, String format, Object[] params) {
        if (format != null) {
        	problem.setProperty("format", format); 
        }
        
        if (params != null && params.length > 0) {
        	problem.setProperty("params", params);
        }
        return problem;
    }
    
    // ---- HTTP Status Mapping ----

    /**
     * Creates a ProblemDetail from an HTTP status code value.
     * Unknown codes fall back to 500 (for values of 500 and above) or 400.
     *
     * @param statusCode the HTTP status code value
     * @param detail the error detail
     * @return a properly populated ProblemDetail
     */
    public static ProblemDetail fromStatusCode(int statusCode, String detail) {
        HttpStatus status;
        try {
            status = HttpStatus.valueOf(statusCode);
        } catch (IllegalArgumentException e) {
            status = statusCode >= 500 ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.BAD_REQUEST;
        }
        return create(status, detail);
    }
}
