package io.ixlatra.appfuse.security.auth;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Common identity contract for any form of authenticated caller —
 * a human user, a machine client, an internal service account.
 *
 * <p>Authentication flows (interactive login, API key) build on this
 * contract; the {@link AuthPrincipalAuthenticationToken} carries a principal
 * satisfying it.
 */
public interface AuthPrincipal extends UserDetails {

	/**
	 * Stable identifier for the principal — typically mapped to the JWT
	 * {@code sub} claim. Defaults to {@link #getUsername()}.
	 */
	default String subject() {
		// The subject defaults to the username. Overriding this changes what
		// AuthPrincipalAuthenticationToken.getName returns.
		return getUsername();
	}

	/**
	 * True if the principal represents a human actor capable of an
	 * interactive login session. Machine clients (client_credentials,
	 * API keys) override to {@code false}.
	 *
	 * <p>Logic that branches on "is this a human" should inspect this flag,
	 * not the principal's concrete class.
	 */
	default boolean interactiveLoginAllowed() {
		// Because the default is true, a principal must override this to false to be accepted by
		// ApiKeyAuthenticationFilter.
		return true;
	}
}
