package io.ixlatra.appfuse.security.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The acting context read from a token's claims: subject, grantors (delegation), actor
 * (impersonation), acting session id and acting policy.
 */
public final class DefaultActingContext implements ActingContext {

	private final String subject;
	private final List<String> grantors;
	private final String actor;
	private final String sessionId;
	private final String actingPolicy;

	private DefaultActingContext(String subject, List<String> grantors, String actor, String sessionId, String actingPolicy) {
		this.subject = subject;
		this.grantors = List.copyOf(grantors);
		this.actor = actor;
		this.sessionId = sessionId;
		this.actingPolicy = actingPolicy;
	}

	/** A context for the subject alone, with no acting data. */
	public static DefaultActingContext none(String subject) {
		return new DefaultActingContext(subject, List.of(), null, null, null);
	}

	/**
	 * Reads raw claim values. Grantors may be a collection, an array or comma-separated text; each
	 * is trimmed, blanks dropped and repeats removed in order. Blank text values count as absent.
	 */
	public static DefaultActingContext parse(String subject, Object grantors, Object actor, Object sessionId, Object actingPolicy) {
		return new DefaultActingContext(subject, grantorsOf(grantors), text(actor), text(sessionId), text(actingPolicy));
	}

	private static List<String> grantorsOf(Object raw) {
		Collection<?> values;
		if (raw == null) {
			return List.of();
		} else if (raw instanceof Collection<?> collection) {
			values = collection;
		} else if (raw instanceof Object[] array) {
			values = Arrays.asList(array);
		} else {
			values = Arrays.asList(raw.toString().split(","));
		}
		LinkedHashSet<String> unique = new LinkedHashSet<>();
		for (Object value : values) {
			String grantor = text(value);
			if (grantor != null) {
				unique.add(grantor);
			}
		}
		return new ArrayList<>(unique);
	}

	private static String text(Object value) {
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : text;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public List<String> getGrantors() {
		return grantors;
	}

	/** The first grantor, or null when there is none. */
	@Override
	public String getGrantor() {
		return grantors.isEmpty() ? null : grantors.getFirst();
	}

	@Override
	public String getActor() {
		return actor;
	}

	@Override
	public boolean isImpersonating() {
		return actor != null;
	}

	@Override
	public boolean isDelegating() {
		return !grantors.isEmpty();
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String getActingPolicy() {
		return actingPolicy;
	}

	@Override
	public String toString() {
		return "ActingContext[subject=" + subject + ", actor=" + actor + ", grantors=" + grantors + "]";
	}
}
