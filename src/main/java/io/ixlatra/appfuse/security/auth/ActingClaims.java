package io.ixlatra.appfuse.security.auth;

import java.util.List;
import java.util.Map;

/**
 * Self-contained JWT claim helpers for impersonation and delegation.
 *
 * <p>These helpers produce the minimal claim extras needed to carry acting and
 * delegation information in a JWT.
 *
 * <p><b>Impersonation</b> — the subject acts on behalf of another user:
 * <pre>{@code
 * Map<String, Object> claims = new HashMap<>();
 * claims.putAll(ActingClaims.impersonation("admin-42"));
 * String token = jwtService.issue("user-123", Set.of("user"), Duration.ofHours(1), claims);
 * }</pre>
 * The resulting token has subject {@code user-123}, actor {@code admin-42}.
 *
 * <p><b>Delegation</b> — one or more users grant the subject elevated permissions:
 * <pre>{@code
 * Map<String, Object> claims = new HashMap<>();
 * claims.putAll(ActingClaims.delegation(List.of("admin-42", "manager-7")));
 * String token = jwtService.issue("user-123", Set.of("user", "admin"), Duration.ofHours(1), claims);
 * }</pre>
 * The resulting token has subject {@code user-123}, grantors {@code [admin-42, manager-7]}.
 *
 * <p>The claim key constants match the claim names read by {@link ActingContext}.
 */
public final class ActingClaims {

	/**
	 * These literals must match the claim names ActingContext reads: "grantors", "actor",
	 * "sessionId" and "acting_policy". Changing one side alone breaks the round trip.
	 */
	public static final String CLAIM_GRANTORS = "grantors";
	public static final String CLAIM_ACTOR = "actor";
	public static final String CLAIM_SESSION_ID = "sessionId";
	public static final String CLAIM_ACTING_POLICY = "acting_policy";

	private ActingClaims() {
	}

	/**
	 * Null and blank entries are dropped, and the rest are trimmed and deduplicated in first-seen
	 * order. For example, [" a ", "a", null, "b"] gives ["a", "b"]. Throws if nothing remains. The
	 * returned map is immutable.
	 */
	public static Map<String, Object> delegation(List<String> grantors) {
		if (grantors == null || grantors.isEmpty()) {
			throw new IllegalArgumentException("delegation requires at least one grantor");
		}
		List<String> cleaned = grantors.stream()
				.filter(subject -> subject != null && !subject.isBlank())
				.map(String::trim)
				.distinct()
				.toList();
		if (cleaned.isEmpty()) {
			throw new IllegalArgumentException("delegation requires at least one non-blank grantor");
		}
		return Map.of(CLAIM_GRANTORS, cleaned);
	}

	/**
	 * A null or blank actor is rejected, and the stored actor is trimmed.
	 */
	public static Map<String, Object> impersonation(String actor) {
		if (actor == null || actor.isBlank()) {
			throw new IllegalArgumentException("impersonation requires an actor");
		}
		return Map.of(CLAIM_ACTOR, actor.trim());
	}
}
