package io.ixlatra.appfuse.error;

import io.ixlatra.appfuse.error.mapper.ApplicationExceptionMapper;
import io.ixlatra.appfuse.error.mapper.DataAccessExceptionMapper;
import io.ixlatra.appfuse.error.mapper.HttpMessageConversionExceptionMapper;
import io.ixlatra.appfuse.error.mapper.LockoutExceptionMapper;
import io.ixlatra.appfuse.error.mapper.OptimisticLockExceptionMapper;
import io.ixlatra.appfuse.error.mapper.TransactionExceptionMapper;
import io.ixlatra.appfuse.error.mapper.ValidationExceptionMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ProblemDetail;

/**
 * Registry of exception mappers used by the error module.
 */
public class ExceptionMappingRegistry {

    private final List<ExceptionMapper<?>> mappers = new ArrayList<>();

    /**
     * Creates a registry with the built-in exception mappers registered.
     */
    public ExceptionMappingRegistry() {
        registerDefaultMappers();
    }

    private void registerDefaultMappers() {
        register(new LockoutExceptionMapper());
        register(new ApplicationExceptionMapper());
        register(new ValidationExceptionMapper());
        register(new TransactionExceptionMapper());
        register(new OptimisticLockExceptionMapper());
        register(new DataAccessExceptionMapper());
        register(new HttpMessageConversionExceptionMapper());
    }

    /**
     * Registers an additional exception mapper.
     */
    public void register(ExceptionMapper<?> mapper) {
        mappers.add(mapper);
    }

    /**
     * Selects the first supported mapper and converts the exception to a problem detail payload.
     * Falls back to an internal error payload when no mapper supports the exception.
     *
     * @param exception the exception to map
     * @return the mapped problem detail payload
     */
    public ProblemDetail map(Exception exception) {
        for (ExceptionMapper<?> mapper : mappers) {
            if (mapper.supports(exception)) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                ProblemDetail result = ((ExceptionMapper) mapper).map(exception);
                return result;
            }
        }
        return ProblemDetailFactory.internalError(
                exception.getMessage() != null ? exception.getMessage() : "An unexpected error occurred");
    }
}
