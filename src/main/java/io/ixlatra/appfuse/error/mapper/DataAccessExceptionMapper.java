/*
 * Maps Spring data-access exceptions to problem details. An empty result becomes not-found. An
 * integrity violation is classified by searching the root cause's message text for known phrases,
 * producing a duplicate conflict or a validation error. Every other case, including unrecognised
 * messages, becomes an internal error with the exception's message.
 */
package io.ixlatra.appfuse.error.mapper;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ProblemDetailFactory;
import io.ixlatra.appfuse.exception.Violation;

import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.ProblemDetail;

public class DataAccessExceptionMapper implements ExceptionMapper<DataAccessException> {

	private static final String TYPE_BASE = "urn:appfuse:error:";

	@Override
	public boolean supports(Exception exception) {
		return exception instanceof DataAccessException;
	}

	@Override
	public ProblemDetail map(DataAccessException ex) {
		if (ex instanceof EmptyResultDataAccessException) {
			// Uses a fixed detail, so the query that returned nothing is not described.
			return ProblemDetailFactory.notFound("The requested resource does not exist.");
		}

		if (ex instanceof DataIntegrityViolationException dataIntegrityViolationException) {
			return mapDataIntegrityViolation(dataIntegrityViolationException);
		}

		return ProblemDetailFactory.internalError(ex.getMessage());
	}

	private ProblemDetail mapDataIntegrityViolation(DataIntegrityViolationException ex) {
		// The root cause is the innermost nested exception, normally the driver's error. With no
		// nested cause there is no text to inspect.
		Throwable cause = ex.getRootCause();
		if (cause == null) {
			return ProblemDetailFactory.internalError(ex.getMessage());
		}

		String message = cause.getMessage();
		if (message == null) {
			return ProblemDetailFactory.internalError(ex.getMessage());
		}

		// Detection relies on the driver's exact wording. A database that phrases these errors
		// differently falls through to the internal error below.
		if (message.contains("Unique index or primary key violation")) {
			ProblemDetail problem = ProblemDetailFactory.conflict("Duplicate values are not allowed.");
			problem.setType(java.net.URI.create(TYPE_BASE + "duplicate"));
			problem.setTitle("Duplicate Value");
			return problem;
		}

		if (message.contains("NULL not allowed")) {
			// The column is not parsed from the message; the violation is reported on a fixed property
			Violation violation = new Violation("name", "NULL not allowed");
			return ProblemDetailFactory.validationError("Required field is missing.", Set.of(violation));
		}

		return ProblemDetailFactory.internalError(ex.getMessage());
	}
}
