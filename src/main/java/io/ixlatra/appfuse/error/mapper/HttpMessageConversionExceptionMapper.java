/*
 * Maps failures to read or write an HTTP message body to bad-request problems. When the innermost
 * cause is Jackson's InvalidFormatException, that cause's message becomes the detail under an
 * invalid-format type. Every other conversion failure gets a fixed message and a conversion-error
 * type.
 */
package io.ixlatra.appfuse.error.mapper;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ProblemDetailFactory;

import org.springframework.http.ProblemDetail;
import org.springframework.http.converter.HttpMessageConversionException;

import tools.jackson.databind.exc.InvalidFormatException;

public class HttpMessageConversionExceptionMapper implements ExceptionMapper<HttpMessageConversionException> {

	private static final String TYPE_BASE = "urn:appfuse:error:";
	private static final String DEFAULT_MESSAGE = "There was a conversion error when trying to complete your request.";

	@Override
	public boolean supports(Exception exception) {
		return exception instanceof HttpMessageConversionException;
	}

	@Override
	public ProblemDetail map(HttpMessageConversionException ex) {
		// getRootCause returns null when there is no nested cause; the instanceof test is then
		// false and the default branch runs.
		Throwable cause = ex.getRootCause();

		if (cause instanceof InvalidFormatException) {
			// The Jackson message, which describes the rejected value and target type, is returned
			// to the client as is.
			ProblemDetail problem = ProblemDetailFactory.badRequest(cause.getMessage());
			problem.setType(java.net.URI.create(TYPE_BASE + "invalid-format"));
			problem.setTitle("Invalid Format");
			return problem;
		}

		// Default case
		ProblemDetail problem = ProblemDetailFactory.badRequest(DEFAULT_MESSAGE);
		problem.setType(java.net.URI.create(TYPE_BASE + "conversion-error"));
		problem.setTitle("Conversion Failed");
		return problem;
	}
}
