/*
 * Maps an optimistic-locking failure to a conflict problem with a fixed retry message and its own
 * type and title. This exception is also a DataAccessException, so DataAccessExceptionMapper's
 * supports check accepts it too; which mapper runs depends on the registry.
 */
package io.ixlatra.appfuse.error.mapper;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ProblemDetailFactory;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.ProblemDetail;

public class OptimisticLockExceptionMapper implements ExceptionMapper<OptimisticLockingFailureException> {

	private static final String TYPE = "urn:appfuse:error:optimistic-lock";

	@Override
	public boolean supports(Exception exception) {
		return exception instanceof OptimisticLockingFailureException;
	}

	@Override
	public ProblemDetail map(OptimisticLockingFailureException ex) {
		ProblemDetail problem = ProblemDetailFactory.conflict(
				"The resource was modified by another request. Please reload and try again.");
		problem.setType(java.net.URI.create(TYPE));
		problem.setTitle("Concurrent Modification");
		return problem;
	}
}
