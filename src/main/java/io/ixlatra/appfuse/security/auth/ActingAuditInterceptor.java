/*
 * After each request completes, publishes an audit event, but only when the current security
 * context shows impersonation or delegation. The event records request details and acting details,
 * and the actor is its principal. Requests with neither mode produce no event.
 */
package io.ixlatra.appfuse.security.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.actuate.audit.listener.AuditApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Publishes audit events when impersonation or delegation is active during a request.
 *
 * <p>Audit entries include:
 * <ul>
 *   <li>The subject (principal)</li>
 *   <li>The actor (if impersonating)</li>
 *   <li>The grantor(s) (if delegating)</li>
 *   <li>The HTTP method, URI and response status</li>
 * </ul>
 *
 * <p>Register this interceptor in your MVC configuration.
 */
public class ActingAuditInterceptor implements HandlerInterceptor {

	private static final String EVENT_TYPE = "ACTING_ACCESS";
	private final ApplicationEventPublisher eventPublisher;

	public ActingAuditInterceptor(ApplicationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	@Override
	public void afterCompletion(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
			@NonNull Object handler, @Nullable Exception ex) {
		// Read from the security context at completion time, so the JWT that authenticated this
		// request decides whether to audit.
		ActingContext acting = ActingContext.current();

		if (!acting.isImpersonating() && !acting.isDelegating()) {
			return;
		}

		// LinkedHashMap keeps the entries in insertion order, so audit consumers see them in the
		// order written here.
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("method", request.getMethod());
		data.put("uri", request.getRequestURI());
		data.put("status", response.getStatus());
		data.put("subject", acting.getSubject());
		data.put("actor", acting.getActor());
		data.put("impersonating", acting.isImpersonating());
		data.put("delegating", acting.isDelegating());

		// Both modes can apply at once, for example ["IMPERSONATION", "DELEGATION"] for a token
		// carrying both an actor and grantors.
		java.util.List<String> actingModes = new ArrayList<>();
		if (acting.isImpersonating()) {
			actingModes.add("IMPERSONATION");
		}
		if (acting.isDelegating()) {
			actingModes.add("DELEGATION");
		}
		data.put("actingModes", actingModes);

		// Session id and acting policy are added only when present; ActingContext returns null for
		// them unless an implementation overrides the defaults.
		if (acting.getSessionId() != null) {
			data.put("sessionId", acting.getSessionId());
		}
		if (acting.getActingPolicy() != null) {
			data.put("actingPolicy", acting.getActingPolicy());
		}

		// Grantors are recorded only for delegation, the case in which they are expected.
		if (acting.isDelegating()) {
			data.put("grantors", acting.getGrantors());
		}

		// The actor, not the subject, is the event principal, so audit queries by principal find
		// the person who actually acted.
		eventPublisher.publishEvent(new AuditApplicationEvent(
				acting.getActor(),
				EVENT_TYPE,
				data));
	}
}
