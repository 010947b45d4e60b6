/*
 * Carries the set of broken constraints with the exception. A null set becomes an empty one, so
 * getViolations never returns null.
 */
package io.ixlatra.appfuse.exception;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One or more constraints are broken; each broken constraint is a Violation.
 */
public class ConstraintException extends ApplicationException {
    private final transient Set<Violation> violations;

    public ConstraintException(final Set<Violation> violations, final String message, final Object... params) {
        super(message, params);
        this.violations = violations != null ? violations : new LinkedHashSet<>();
    }

    public ConstraintException(final Violation violation) {
        // The single violation goes into a mutable LinkedHashSet, and its toString becomes the
        // message.
        this(new LinkedHashSet<>(Set.of(violation)), violation.toString());
    }

    public Set<Violation> getViolations() {
        return violations;
    }
}
