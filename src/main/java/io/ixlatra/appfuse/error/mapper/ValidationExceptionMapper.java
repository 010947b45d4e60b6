/*
 * Maps bean-validation exceptions to problem details. A ConstraintViolationException becomes a
 * validation error with one violation per constraint, while any other ValidationException becomes
 * a plain bad request. For each violation, the message template is resolved, the constraint
 * attributes named by its placeholders are copied as parameters, and each {name} placeholder is
 * rewritten to ${name} for later interpolation.
 */
package io.ixlatra.appfuse.error.mapper;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ProblemDetailFactory;
import io.ixlatra.appfuse.exception.Violation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.ValidationException;
import jakarta.validation.metadata.ConstraintDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.ProblemDetail;

public class ValidationExceptionMapper implements ExceptionMapper<ValidationException> {

	private static final String DEFAULT_MESSAGE = "Validation failed. Please check your input.";
	/**
	 * Matches only placeholder names made of letters, underscore and hyphen. Dotted keys and
	 * digits are left untouched.
	 */
	private final Pattern pattern = Pattern.compile("\\{([a-zA-Z_\\-]+)}");

	@Override
	public boolean supports(Exception exception) {
		return exception instanceof ValidationException;
	}

	@Override
	public ProblemDetail map(ValidationException ex) {
		if (ex instanceof ConstraintViolationException constraintViolationException) {
			return mapConstraintViolationException(constraintViolationException);
		}

		// A null message is replaced by the default text.
		return ProblemDetailFactory.badRequest(
				ex.getMessage() != null ? ex.getMessage() : DEFAULT_MESSAGE);
	}

	private ProblemDetail mapConstraintViolationException(ConstraintViolationException ex) {
		Set<Violation> violations = new HashSet<>();
		// Loaded on every call and always in English, whatever the request locale. Resolution uses
		// Hibernate Validator's default messages, so a custom template key missing from that
		// bundle makes getString throw MissingResourceException.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("org/hibernate/validator/ValidationMessages", Locale.ENGLISH);

		for (ConstraintViolation<?> constraintViolation : ex.getConstraintViolations()) {
			// The property path is the dotted path built by the validator, for example
			// "create.arg0.email".
			String property = constraintViolation.getPropertyPath().toString();

			Map<String, Object> params = new HashMap<>();
			ConstraintDescriptor<?> constraintDescriptor = constraintViolation.getConstraintDescriptor();

			// getting the message from the template, resolving it from the resource bundle if necessary
			String messageTemplateEL = constraintDescriptor.getMessageTemplate();
			String message;
			// A template wrapped in braces is treated as a bundle key and looked up with the
			// braces removed. Any other template, including one with placeholders inside literal
			// text, is used as written.
			if (messageTemplateEL.startsWith("{") && messageTemplateEL.endsWith("}")) {
				String messageTemplate = messageTemplateEL.substring(1, messageTemplateEL.length() - 1);
				message = resourceBundle.getString(messageTemplate);
			} else {
				message = messageTemplateEL;
			}

			// collecting the message parameters' values from the constraint descriptor
			Matcher matcher = pattern.matcher(message);
			while (matcher.find()) {
				String key = matcher.group(1);
				// A placeholder with no matching constraint attribute is still recorded, with a
				// null value.
				Object value = constraintDescriptor.getAttributes().get(key);
				params.put(key, value);
			}
			// turning {param} placeholders into ${param}
			message = matcher.replaceAll("\\${$1}");

			// creating and adding the violation
			Violation violation = new Violation(property, message, params);
			// Violations go into a Set, so equal ones collapse into a single entry.
			violations.add(violation);
		}

		return ProblemDetailFactory.validationError(
				"Validation failed. Please check your input.",
				violations);
	}
}
