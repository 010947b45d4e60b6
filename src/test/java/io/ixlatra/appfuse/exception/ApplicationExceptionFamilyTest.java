/*
 * Checks the application exception family: how message templates take parameters, and which HTTP
 * status and problem fields ApplicationExceptionMapper gives each subclass.
 */
package io.ixlatra.appfuse.exception;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.error.mapper.ApplicationExceptionMapper;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.http.ProblemDetail;

class ApplicationExceptionFamilyTest {

    private final ApplicationExceptionMapper mapper = new ApplicationExceptionMapper();

    @Test
    void messagesAreFormattedWithIndexedOrPrintfParams() {
        // ${0} and ${1} take the parameters by position.
        assertThat(new NotFoundException("User ${0} in ${1}", "ann", "sales").getMessage())
                .isEqualTo("User ann in sales");
        assertThat(new ConflictException("Version %d is stale", 3).getMessage()).isEqualTo("Version 3 is stale");
        // With no parameters the percent sign is kept as written rather than read as a format
        // code.
        assertThat(new DuplicateException("100% literal").getMessage()).isEqualTo("100% literal");
    }

    @Test
    void eachSubclassMapsToItsStatus() {
        assertThat(mapper.map(new NotFoundException("missing")).getStatus()).isEqualTo(404);
        assertThat(mapper.map(new ConflictException("conflict")).getStatus()).isEqualTo(409);
        // DuplicateException shares 409 with ConflictException but is told apart by its title.
        ProblemDetail duplicate = mapper.map(new DuplicateException("dup ${0}", "x"));
        assertThat(duplicate.getStatus()).isEqualTo(409);
        assertThat(duplicate.getTitle()).isEqualTo("Duplicate Value");
        assertThat(mapper.map(new InvalidDataException("bad")).getStatus()).isEqualTo(400);
        ProblemDetail constraint = mapper.map(new ConstraintException(Set.of(new Violation("name", "required")), "invalid"));
        assertThat(constraint.getStatus()).isEqualTo(400);
        // Constraint violations are carried as a violations property of the problem.
        assertThat(constraint.getProperties()).containsKey("violations");
        // The base exception falls through to 500.
        assertThat(mapper.map(new ApplicationException("boom")).getStatus()).isEqualTo(500);
    }
}
