/*
 * Maps a transaction-system failure by its innermost cause. A bean-validation
 * ConstraintViolationException is delegated to a private ValidationExceptionMapper so it yields
 * the same per-field violations. Any other cause becomes an internal error with the exception's
 * message.
 */
package io.ixlatra.appfuse.error.mapper;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ProblemDetailFactory;

import jakarta.validation.ConstraintViolationException;

import org.springframework.http.ProblemDetail;
import org.springframework.transaction.TransactionSystemException;

public class TransactionExceptionMapper implements ExceptionMapper<TransactionSystemException> {

	private final ValidationExceptionMapper validationMapper = new ValidationExceptionMapper();

	@Override
	public boolean supports(Exception exception) {
		return exception instanceof TransactionSystemException;
	}

	@Override
	public ProblemDetail map(TransactionSystemException ex) {
		// The root cause is inspected because validation failing at commit arrives wrapped inside
		// the transaction exception.
		Throwable cause = ex.getRootCause();

		if (cause instanceof ConstraintViolationException constraintViolationException) {
			return validationMapper.map(constraintViolationException);
		}

		return ProblemDetailFactory.internalError(ex.getMessage());
	}
}
