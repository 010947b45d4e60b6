package io.ixlatra.appfuse.security.auth;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Spring {@code Authentication} carrier for any {@link AuthPrincipal}.
 *
 * <p>The authorities are taken from the principal, and {@link #getName()}
 * returns the principal's {@link AuthPrincipal#subject()}.
 */
public final class AuthPrincipalAuthenticationToken extends UsernamePasswordAuthenticationToken {

	private AuthPrincipalAuthenticationToken(AuthPrincipal principal, Object credentials) {
		// The three-argument super constructor marks the token as authenticated.
		super(principal, credentials, principal.getAuthorities());
	}

	public static AuthPrincipalAuthenticationToken authenticated(AuthPrincipal principal, Object credentials) {
		return new AuthPrincipalAuthenticationToken(principal, credentials);
	}

	@Override
	public String getName() {
		// Returns the subject rather than the username. The cast holds because the only
		// constructor takes an AuthPrincipal.
		return ((AuthPrincipal) getPrincipal()).subject();
	}
}
