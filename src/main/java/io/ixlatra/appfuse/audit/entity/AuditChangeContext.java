package io.ixlatra.appfuse.audit.entity;

import java.util.List;
import java.util.Objects;

/**
 * Normalized context for one append-only entity change record.
 *
 * @param subjectId JWT subject for authentication and authorization checks
 * @param actorId active actor after impersonation, defaulting to subject
 * @param grantorIds ordered delegation chain
 * @param principalKind normalized principal category
 * @param tenantId business tenancy identifier, intentionally nullable
 * @param requestId boundedly derived or gateway-supplied request correlation
 * @param sessionId JWT session identifier when present
 * @param source change origin
 */
public record AuditChangeContext(
        String subjectId,
        String actorId,
        List<String> grantorIds,
        AuditPrincipalKind principalKind,
        String tenantId,
        String requestId,
        String sessionId,
        AuditSource source) {

    /**
     * Every string component is trimmed, and a blank one becomes null, so stored fields never hold
     * whitespace-only values.
     */
    public AuditChangeContext {
        subjectId = normalize(subjectId);
        actorId = normalize(actorId);
        // An actor defaults to the subject, so a change without impersonation records the same id
        // in both fields.
        if (actorId == null) {
            actorId = subjectId;
        }
        // Null becomes an empty list, blank entries are dropped, and duplicates are removed in
        // first-seen order: [" a", "a", ""] becomes ["a"]. The result is unmodifiable.
        grantorIds = grantorIds == null
                ? List.of()
                : grantorIds.stream()
                        .map(AuditChangeContext::normalize)
                        .filter(Objects::nonNull)
                        .distinct()
                        .toList();
        principalKind = Objects.requireNonNullElse(principalKind, AuditPrincipalKind.UNKNOWN);
        tenantId = normalize(tenantId);
        requestId = normalize(requestId);
        sessionId = normalize(sessionId);
        source = Objects.requireNonNullElse(source, AuditSource.APPLICATION);
    }

    /**
     * This goes through the constructor, so the new tenant id is normalized too.
     */
    public AuditChangeContext withTenantId(String tenantId) {
        return new AuditChangeContext(subjectId, actorId, grantorIds, principalKind, tenantId, requestId,
                sessionId, source);
    }

    public boolean isImpersonating() {
        // This is false when either id is null. Because the actor defaults to the subject, it is
        // true only for two different non-blank ids.
        return subjectId != null && actorId != null && !subjectId.equals(actorId);
    }

    public boolean isDelegating() {
        return !grantorIds.isEmpty();
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
