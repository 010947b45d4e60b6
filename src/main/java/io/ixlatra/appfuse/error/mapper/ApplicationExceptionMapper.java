/*
 * Maps application exceptions to problem details by testing their subtype in a fixed order. Each
 * branch chooses a status-specific factory method and, for invalid and duplicate data, overrides
 * the type and title. Every result then gets the exception's format and parameters attached for
 * localisation.
 */
package io.ixlatra.appfuse.error.mapper;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ProblemDetailFactory;
import io.ixlatra.appfuse.exception.ApplicationException;
import io.ixlatra.appfuse.exception.ConflictException;
import io.ixlatra.appfuse.exception.ConstraintException;
import io.ixlatra.appfuse.exception.DuplicateException;
import io.ixlatra.appfuse.exception.InvalidDataException;
import io.ixlatra.appfuse.exception.NotFoundException;

import org.springframework.http.ProblemDetail;

public class ApplicationExceptionMapper implements ExceptionMapper<ApplicationException> {

	private static final String TYPE_BASE = "urn:appfuse:error:";

	@Override
	public boolean supports(Exception exception) {
		return exception instanceof ApplicationException;
	}

	@Override
	public ProblemDetail map(ApplicationException ex) {
		ProblemDetail problem;

		// The first matching instanceof wins, so a subtype of a class listed earlier takes that
		// earlier branch.
		if (ex instanceof ConflictException) {
			problem = ProblemDetailFactory.conflict(ex.getMessage());
		} else if (ex instanceof ConstraintException constraintException) {
			problem = ProblemDetailFactory.validationError(ex.getMessage(), constraintException.getViolations());
		} else if (ex instanceof InvalidDataException) {
			problem = ProblemDetailFactory.badRequest(ex.getMessage());
			problem.setType(java.net.URI.create(TYPE_BASE + "invalid-data"));
			problem.setTitle("Invalid Data");
		} else if (ex instanceof DuplicateException) {
			problem = ProblemDetailFactory.conflict(ex.getMessage());
			problem.setType(java.net.URI.create(TYPE_BASE + "duplicate"));
			problem.setTitle("Duplicate Value");
		} else if (ex instanceof NotFoundException) {
			problem = ProblemDetailFactory.notFound(ex.getMessage());
		} else {
			problem = ProblemDetailFactory.internalError(ex.getMessage());
		}

		// Add i18n support to ProblemDetail (works for ALL ApplicationException types)
		ProblemDetailFactory.withI18n(problem, ex.getFormat(), ex.getParams());

		return problem;
	}
}
