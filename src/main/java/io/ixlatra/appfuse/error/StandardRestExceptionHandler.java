/*
 * Turns exceptions thrown while serving a web request into ProblemDetail response bodies. Each
 * handler builds a detailed problem and, in some cases, a separate minimal one. Both go to
 * handleProblemDetail, where the disclosure policy picks which one the client gets; that method
 * then sets the request path as the instance and logs according to the status. Framework,
 * application and catch-all exceptions are turned into problems by a registry shared across all
 * instances. Security, JWT, HTTP-client and cache failures are built here directly. Subclasses
 * choose the disclosure policy through the constructor and reach the registry through getRegistry.
 */
package io.ixlatra.appfuse.error;

import io.jsonwebtoken.JwtException;
import io.ixlatra.appfuse.cache.api.CacheUnavailableException;
import io.ixlatra.appfuse.exception.ApplicationException;
import io.ixlatra.appfuse.exception.Violation;
import io.ixlatra.appfuse.http.exception.DownstreamHttpFailure;
import io.ixlatra.appfuse.http.exception.HttpClientException;
import io.ixlatra.appfuse.security.auth.RefreshSessionRejectedException;

import jakarta.validation.ValidationException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.lang.NonNull;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@Slf4j
public abstract class StandardRestExceptionHandler extends ResponseEntityExceptionHandler {

	/**
	 * Static, so every instance and subclass in the same class loader uses one registry, and a
	 * mapping added through getRegistry applies to all of them.
	 */
	private static final ExceptionMappingRegistry registry = new ExceptionMappingRegistry();
	/**
	 * Chooses between the detailed and the minimal problem for every response; it is only
	 * consulted in the four-argument handleProblemDetail.
	 */
	private final ErrorDisclosurePolicy disclosurePolicy;

	/**
	 * The no-argument constructor falls back to MinimalErrorDisclosurePolicy.
	 */
	protected StandardRestExceptionHandler() {
		this(new MinimalErrorDisclosurePolicy());
	}

	protected StandardRestExceptionHandler(ErrorDisclosurePolicy disclosurePolicy) {
		this.disclosurePolicy = disclosurePolicy;
	}

	/**
	 * Gives subclasses the same registry that handleFrameworkException, handleApplicationException
	 * and handleOtherException map through.
	 */
	protected static ExceptionMappingRegistry getRegistry() {
		return registry;
	}

	/**
	 * Overrides Spring's hook. The headers and status arguments are ignored, so the response
	 * status comes from the problem built here.
	 */
	@Override
	@SuppressWarnings("NullableProblems")
	protected ResponseEntity<Object> handleMissingServletRequestParameter(
			@NonNull MissingServletRequestParameterException ex,
			@NonNull HttpHeaders headers,
			@NonNull HttpStatusCode status,
			@NonNull WebRequest request) {

		// For a missing "page" parameter the detail reads "Required parameter 'page' is missing".
		ProblemDetail problem = ProblemDetailFactory.badRequest(String.format("Required parameter '%s' is missing", ex.getParameterName()));
		problem.setType(java.net.URI.create("urn:appfuse:error:missing-parameter"));
		problem.setTitle("Missing Parameter");

		// One problem serves as both the detailed and the minimal version, so the parameter name
		// is returned whatever the policy chooses.
		return handleProblemDetail(problem, ex, request);
	}

	@Override
    @SuppressWarnings("NullableProblems")
    protected ResponseEntity<Object> handleMissingPathVariable(
            @NonNull MissingPathVariableException ex,
            @NonNull HttpHeaders headers,
            @NonNull HttpStatusCode status,
            @NonNull WebRequest request) {

        ProblemDetail problem = ProblemDetailFactory.badRequest(String.format("Required path variable '%s' is missing", ex.getVariableName()));
        problem.setType(java.net.URI.create("urn:appfuse:error:missing-path-variable"));
        problem.setTitle("Missing Path Variable");

        return handleProblemDetail(problem, ex, request);
    }
	
    @Override
    @SuppressWarnings("NullableProblems")
    protected ResponseEntity<Object> handleMethodArgumentNotValid(@NonNull MethodArgumentNotValidException ex,
                                                                  @NonNull HttpHeaders headers, @NonNull HttpStatusCode status, @NonNull WebRequest request) {
        // Only field errors are collected, so object-level (global) binding errors add no entry.
        // Collecting into a Set merges violations that compare equal and drops their order. A null
        // default message becomes "Invalid value".
        Set<Violation> violations = ex.getBindingResult().getFieldErrors().stream()
                .map(fieldError -> new Violation(fieldError.getField(),
                        fieldError.getDefaultMessage() != null ? fieldError.getDefaultMessage() : "Invalid value"))
                .collect(Collectors.toSet());

        ProblemDetail problem = ProblemDetailFactory.validationError("Validation failed. Please check your input.", violations);
        return handleProblemDetail(problem, ex, request);
    }

	/**
	 * These four families have no dedicated builder and are mapped through the shared registry.
	 */
	@ExceptionHandler({TransactionSystemException.class, //
			ValidationException.class, //
			DataAccessException.class, //
			HttpMessageConversionException.class})
	protected ResponseEntity<Object> handleFrameworkException(Exception ex, WebRequest request) {
		ProblemDetail detailed = registry.map(ex);
		// At status 500 or above, the minimal version is a fixed generic message, so the policy
		// can hide internals. Below 500, the same object is both versions and the client always
		// sees the registry's text.
		ProblemDetail minimal = detailed.getStatus() >= 500
				? ProblemDetailFactory.internalError("An unexpected error occurred")
				: detailed;
		return handleProblemDetail(detailed, minimal, ex, request);
	}

	@ExceptionHandler(HttpClientException.class)
	protected ResponseEntity<Object> handleHttpClientException( //
														   HttpClientException ex, //
														   WebRequest request) {

		// A downstream response yields two versions: a detailed one carrying diagnostics and a
		// minimal one from the overridable mapDownstreamHttpException.
		if (ex.isDownstreamResponse()) {
			ProblemDetail detailed = detailedDownstreamHttpException(ex);
			return handleProblemDetail(detailed, mapDownstreamHttpException(ex), ex, request);
		}

		// With no downstream response, the status code and message come straight from the
		// exception and are used for both versions.
		ProblemDetail problem = ProblemDetailFactory.fromStatusCode(ex.getStatusCode(), ex.getMessage());
		problem.setType(java.net.URI.create("urn:appfuse:error:http-client-error"));
		problem.setTitle("HTTP Client Error");

		return handleProblemDetail(problem, ex, request);
	}

	/**
	 * Overridable. A 401 or 403 from a dependency becomes a bad-gateway problem instead of being
	 * passed on as the client's own auth failure. Any other code is reused with a generic message,
	 * so a downstream 404 is reported as 404.
	 */
	protected ProblemDetail mapDownstreamHttpException(HttpClientException ex) {
		if (ex.getStatusCode() == 401 || ex.getStatusCode() == 403) {
			return ProblemDetailFactory.badGateway("A dependent service rejected the request.");
		}

		ProblemDetail problem = ProblemDetailFactory.fromStatusCode(ex.getStatusCode(), "A dependent service returned an error.");
		problem.setType(java.net.URI.create("urn:appfuse:error:http-client-error"));
		problem.setTitle("HTTP Client Error");
		return problem;
	}

	private ProblemDetail detailedDownstreamHttpException(HttpClientException ex) {
		ProblemDetail problem = ProblemDetailFactory.fromStatusCode(ex.getStatusCode(), ex.getMessage());
		problem.setType(java.net.URI.create("urn:appfuse:error:downstream-http-error"));
		problem.setTitle("Downstream HTTP Error");
		// The diagnostic properties are added only when the exception carries a
		// DownstreamHttpFailure.
		ex.getDownstreamFailure().ifPresent(failure -> addDownstreamDiagnostics(problem, failure));

		return problem;
	}

	/**
	 * Adds these four properties to the detailed version only. The minimal version from
	 * mapDownstreamHttpException never has them.
	 */
	private static void addDownstreamDiagnostics(ProblemDetail problem, DownstreamHttpFailure failure) {
		problem.setProperty("downstreamService", failure.serviceName());
		problem.setProperty("downstreamStatus", failure.statusCode());
		problem.setProperty("downstreamTarget", failure.target());
		problem.setProperty("downstreamReason", failure.reason());
	}

	@ExceptionHandler(ApplicationException.class)
	protected ResponseEntity<Object> handleApplicationException( //
																 ApplicationException ex, //
																 WebRequest request) {
		return handleProblemDetail(registry.map(ex), ex, request);
	}

	@ExceptionHandler(CacheUnavailableException.class)
	protected ResponseEntity<Object> handleCacheUnavailable(CacheUnavailableException ex, WebRequest request) {
		// The exception message is used for both versions, so it reaches the client under any
		// policy.
		return handleProblemDetail(ProblemDetailFactory.serviceUnavailable(ex.getMessage()), ex, request);
	}

	@ExceptionHandler(AccessDeniedException.class)
	protected ResponseEntity<Object> handleAccessDenied( //
														 AccessDeniedException ex, //
														 WebRequest request) {

		// Handle access denied errors from Spring Security
		// Logging and problem detail creation are handled by handleProblemDetail.
		return handleProblemDetail(
				ProblemDetailFactory.forbidden(ex.getMessage()),
				ProblemDetailFactory.insufficientPermission("Insufficient authority for this resource"),
				ex,
				request
		);
	}

	@ExceptionHandler(AuthenticationException.class)
	protected ResponseEntity<Object> handleAuthenticationException( //
																	AuthenticationException ex, //
																	WebRequest request) {

		// Only the minimal version depends on the subtype, and RefreshSessionRejectedException is
		// checked first. Any other AuthenticationException, not only bad credentials, gets the
		// invalid-credentials message.
		ProblemDetail minimal;
		if (ex instanceof RefreshSessionRejectedException) {
			minimal = ProblemDetailFactory.refreshSessionInvalid("Invalid or expired refresh token");
		} else if (ex instanceof AuthenticationServiceException) {
			minimal = ProblemDetailFactory.authenticationServiceUnavailable("Authentication service is temporarily unavailable");
		} else {
			minimal = ProblemDetailFactory.invalidCredentials("Invalid username or password");
		}

		return handleProblemDetail(ProblemDetailFactory.authenticationFailure(ex), minimal, ex, request);
	}

	@ExceptionHandler(JwtException.class)
	protected ResponseEntity<Object> handleJwtException( //
														 JwtException ex, //
														 WebRequest request) {

		// Both versions are access-token-invalid problems; they differ only in whether the JWT
		// library's message or a fixed text is shown.
		return handleProblemDetail(
				ProblemDetailFactory.accessTokenInvalid(ex.getMessage()),
				ProblemDetailFactory.accessTokenInvalid("Invalid or expired access token"),
				ex,
				request
		);
	}

	@ExceptionHandler(Exception.class)
	protected ResponseEntity<Object> handleOtherException( //
														   Exception ex, //
														   WebRequest request) {

		return handleProblemDetail(
				registry.map(ex),
				ProblemDetailFactory.internalError("An unexpected error occurred"),
				ex,
				request
		);
	}

	protected ResponseEntity<Object> handleProblemDetail( //
														  ProblemDetail problem, //
														  Throwable cause, //
														  WebRequest request) {
		// Convenience form that passes one problem as both versions, so the policy cannot hide
		// anything in it.
		return handleProblemDetail(problem, problem, cause, request);
	}

	protected ResponseEntity<Object> handleProblemDetail( //
														  ProblemDetail detailed, //
														  ProblemDetail minimal, //
														  Throwable cause, //
														  WebRequest request) {
		// Everything after this line works on the version the policy returned, including the
		// instance path, the log line and the response status.
		ProblemDetail problem = disclosurePolicy.disclose(detailed, minimal, cause);
		int status = problem.getStatus();

		problem.setInstance(java.net.URI.create(extractPath(request)));

		String violations = formatViolations(problem);
		// Status 500 or higher is logged as an error and 400–499 at debug. A status below 400 is
		// not logged. The cause, as the argument after the last placeholder, is logged by SLF4J as
		// the throwable with its stack trace.
		if (status >= 500) {
			log.error("{}: {}{}", problem.getTitle(), problem.getDetail(), violations, cause);
		} else if (status >= 400) {
			log.debug("{}: {}{}", problem.getTitle(), problem.getDetail(), violations, cause);
		}

		return ResponseEntity
				.status(status)
				.body(problem);
	}

	/**
	 * Builds a log suffix such as " violations=[address.zip=…]". Returns "" when there are no
	 * properties, no "violations" entry, a value that is not a collection, or an empty collection.
	 * Elements that are not Violation instances are skipped; if all are skipped the result is "
	 * violations=[]".
	 */
	protected String formatViolations(ProblemDetail problem) {
		Map<String, Object> properties = problem.getProperties();
		if (properties == null) {
			return "";
		}

		Object value = properties.get("violations");
		if (!(value instanceof Collection<?> violations) || violations.isEmpty()) {
			return "";
		}

		return violations.stream()
				.filter(Violation.class::isInstance)
				.map(Violation.class::cast)
				.map(violation -> {
					String[] props = violation.getProps();
					// Props {"address","zip"} give the path "address.zip"; null or empty props
					// give "(global)". The violation's own toString follows the "=".
					String path = props == null || props.length == 0 ? "(global)" : String.join(".", props);
					return path + "=" + violation;
				})
				.collect(Collectors.joining(", ", " violations=[", "]"));
	}

	protected String extractPath(WebRequest request) {
		// For servlet requests the description looks like "uri=/api/users", and the prefix is
		// removed to leave "/api/users". Any other description is used unchanged as the instance
		// URI.
		String description = request.getDescription(false);
		if (description.startsWith("uri=")) {
			return description.substring(4);
		}
		return description;
	}
}
