/*
 * Turns exceptions into RFC 7807 ProblemDetail payloads. Every overload except the
 * InvalidFormatException one hands off to the registry, which uses the first mapper that supports
 * the exception or falls back to a 500 internal-error payload. Java picks the overload from the
 * argument's static type, so an InvalidFormatException declared as Exception goes through the
 * registry instead.
 */
package io.ixlatra.appfuse.error;

import io.ixlatra.appfuse.exception.ApplicationException;

import jakarta.validation.ValidationException;

import java.net.URI;

import org.springframework.dao.DataAccessException;
import org.springframework.http.ProblemDetail;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.transaction.TransactionSystemException;

import tools.jackson.databind.exc.InvalidFormatException;

public class ExceptionResponseMapper {
	/**
	 * This prefix matches the one ProblemDetailFactory uses, so both build types in the same URN
	 * namespace.
	 */
	private static final String TYPE_BASE = "urn:appfuse:error:";
	
    private final ExceptionMappingRegistry registry;

    public ExceptionResponseMapper() {
        this.registry = new ExceptionMappingRegistry();
    }

    /**
     * Creates a mapper with a caller-supplied registry.
     */
    public ExceptionResponseMapper(ExceptionMappingRegistry registry) {
        // The registry is stored without a null check, so a null registry fails only when the
        // first mapping call is made.
        this.registry = registry;
    }

    /**
     * Converts an exception to a {@link ProblemDetail} using the mapping registry.
     */
    public ProblemDetail toProblemDetail(Exception ex) {
        return registry.map(ex);
    }

    /**
     * Each of these typed overloads behaves the same as the Exception overload.
     */
    public ProblemDetail toProblemDetail(TransactionSystemException ex) {
        return registry.map(ex);
    }

    public ProblemDetail toProblemDetail(ValidationException ex) {
        return registry.map(ex);
    }

    public ProblemDetail toProblemDetail(DataAccessException ex) {
        return registry.map(ex);
    }

    public ProblemDetail toProblemDetail(HttpMessageConversionException ex) {
        return registry.map(ex);
    }

    public ProblemDetail toProblemDetail(InvalidFormatException ex) {
        // badRequest sets the type to bad-request, which the next line replaces. The detail is the
        // exception's message.
        ProblemDetail problem = ProblemDetailFactory.badRequest(ex.getMessage());
        problem.setType(URI.create(TYPE_BASE + "invalid-format"));
        problem.setTitle("Invalid Format");
        return problem;
    }

    public ProblemDetail toProblemDetail(ApplicationException ex) {
        return registry.map(ex);
    }

    /**
     * Returns the underlying mapping registry.
     */
    public ExceptionMappingRegistry getRegistry() {
        // The instance itself is returned, so registering a mapper on it changes how this mapper
        // resolves exceptions.
        return registry;
    }
}
