package io.ixlatra.appfuse.security.auth;

import java.util.Optional;

/** Resolves a non-interactive principal from a hash of an incoming API key. */
@FunctionalInterface
public interface ApiKeyPrincipalLookup {

	/**
	 * Lookup by API key hash. Implementations should reject interactive principals —
	 * if {@link AuthPrincipal#interactiveLoginAllowed()} returns true the filter
	 * refuses, so the responsibility lives with the resolver too.
	 */
	Optional<? extends AuthPrincipal> findByApiKeyHash(String apiKeyHash);
}
