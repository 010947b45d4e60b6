package io.ixlatra.appfuse.security.auth;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Carries impersonation/delegation context extracted from the authenticated
 * token. Use this in controllers or services to log who actually initiated an
 * action versus who acted on its behalf.
 *
 * <ul>
 *   <li><b>Impersonation</b> — the token carries an {@code actor} claim; the
 *       {@code sub} is the user being impersonated, the actor is the admin who
 *       initiated it.</li>
 *   <li><b>Delegation</b> — the token carries a {@code grantors} claim; one or
 *       more users have granted the subject elevated permissions.</li>
 * </ul>
 *
 * <p>Use {@link #current()}, {@link #of(Jwt)}, or {@link #ofClaims(Map)} to extract
 * the context.
 */
public interface ActingContext {

	/**
	 * The subject claim. For impersonation, this is the impersonated user.
	 * For delegation, this is the granted-access user.
	 */
	String getSubject();

	/**
	 * Delegation grantors.
	 */
	List<String> getGrantors();

	/**
	 * Single-grantor accessor.
	 */
	String getGrantor();

	/**
	 * The actor claim. For impersonation, this is the admin who initiated.
	 */
	String getActor();

	/**
	 * Whether this context is an impersonation.
	 */
	boolean isImpersonating();

	/**
	 * Whether this context is a delegation.
	 */
	boolean isDelegating();

	/**
	 * Acting session identifier. {@code null} by default.
	 */
	default String getSessionId() {
		return null;
	}

	/**
	 * Acting policy. {@code null} by default.
	 */
	default String getActingPolicy() {
		return null;
	}

	/** Unwrap the current acting context from the security context, or an empty one. */
	static ActingContext current() {
		// Only JWT authentication carries acting claims; any other authenticated caller gets a
		// context with just its name as subject. Spring's anonymous token also reports itself
		// authenticated, so it yields its name here too.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof JwtAuthenticationToken jwtAuthentication) {
			return of(jwtAuthentication.getToken());
		}
		if (authentication != null && authentication.isAuthenticated()) {
			return DefaultActingContext.none(authentication.getName());
		}
		return DefaultActingContext.none(null);
	}

	/** Parse a JWT's claims into an acting context. */
	static ActingContext of(Jwt jwt) {
		// A missing token gives a context with no subject and no acting data.
		if (jwt == null) {
			return DefaultActingContext.none(null);
		}
		// Claim values are passed raw; parse decides how to read each type.
		return DefaultActingContext.parse(
				jwt.getSubject(),
				jwt.getClaim("grantors"),
				jwt.getClaim("actor"),
				jwt.getClaim("sessionId"),
				jwt.getClaim("acting_policy"));
	}

	/** Parse a map of claims into an acting context. */
	static ActingContext ofClaims(Map<String, ?> claims) {
		if (claims == null) {
			return DefaultActingContext.none(null);
		}
		// "sub" may not be a String, so toString is used. The other claims are passed through
		// untouched.
		Object sub = claims.get("sub");
		return DefaultActingContext.parse(
				sub == null ? null : sub.toString(),
				claims.get("grantors"),
				claims.get("actor"),
				claims.get("sessionId"),
				claims.get("acting_policy"));
	}
}
