package io.ixlatra.appfuse.security.auth;

import java.util.Optional;

/**
 * Resolves a {@link AuthPrincipal} from a subject string (typically a {@code sub}
 * JWT claim or username).
 */
@FunctionalInterface
public interface AuthPrincipalLookup {

	/** Lookup by username. */
	Optional<? extends AuthPrincipal> findByUsername(String username);

	/**
	 * Lookup by stable JWT subject. Defaults to username lookup
	 * ({@link #findByUsername(String)}).
	 */
	default Optional<? extends AuthPrincipal> findBySubject(String subject) {
		// Treats the subject as a username. Override this where the two differ.
		return findByUsername(subject);
	}
}
