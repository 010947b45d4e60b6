/*
 * Keeps refresh sessions in memory in two insertion-ordered maps keyed by session id: one for
 * Session values and one for optional per-session payloads. Each state change (use, rotate,
 * revoke, activation) builds a new Session from the stored one with its version incremented, then
 * replaces the map entry. Every method that reads or writes the maps is synchronized on the
 * instance, so each check-then-replace step runs atomically. Payloads are dropped whenever their
 * session is revoked or deleted.
 */
package io.ixlatra.appfuse.security.auth.mock;

import io.ixlatra.appfuse.security.auth.RefreshSessionStore;
import io.ixlatra.appfuse.security.auth.SessionStoreCapability;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

final class MockRefreshSessionStore implements RefreshSessionStore {

    /**
     * Insertion order matters for the hash lookups: when several sessions share a hash, findFirst
     * returns the one created earliest.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();

    /**
     * Holds entries only for sessions created through the two-argument create or given a payload
     * with updatePayload, so payloadCount can be lower than sessionCount.
     */
    private final Map<UUID, Map<String, Object>> payloads = new LinkedHashMap<>();

    @Override
    public Set<SessionStoreCapability> capabilities() {
        // Reports every constant the capability enum declares.
        return Set.of(SessionStoreCapability.values());
    }

    @Override
    public synchronized Set<UUID> revokeByPrincipal(String subject, Instant at, String reason) {
        // A session matches when the subject is its own subject or its actor subject. Already
        // revoked sessions are skipped, so the result holds only newly revoked ids. A null subject
        // throws NullPointerException.
        Set<UUID> ids = sessions.values().stream()
                .filter(session -> !session.revoked()
                        && (subject.equals(session.subject()) || subject.equals(session.actorSubject())))
                .map(Session::sessionId).collect(Collectors.toSet());
        // Each revoke call re-reads the session and also drops its payload.
        ids.forEach(id -> revoke(id, at, reason));
        return Set.copyOf(ids);
    }

    @Override
    public synchronized Set<UUID> revokeByPolicy(String policy, String reference, Instant at, String reason) {
        // Sessions without a policy binding never match. The reference is compared null-safely, so
        // a null reference matches bindings whose reference is null.
        Set<UUID> ids = sessions.values().stream()
                .filter(session -> !session.revoked() && session.policyBinding() != null
                        && policy.equals(session.policyBinding().policy())
                        && Objects.equals(reference, session.policyBinding().reference()))
                .map(Session::sessionId).collect(Collectors.toSet());
        ids.forEach(id -> revoke(id, at, reason));
        return Set.copyOf(ids);
    }

    @Override
    public synchronized Optional<Session> findBySessionId(UUID sessionId) {
        return Optional.ofNullable(sessions.get(sessionId));
    }

    /**
     * The session is stored before the payload is copied. If Map.copyOf throws on a null key or
     * value, the session stays in the store without a payload.
     */
    synchronized void create(NewSession source, Map<String, Object> payload) {
        create(source);
        payloads.put(source.sessionId(), Map.copyOf(payload));
    }

    @Override
    public synchronized void create(NewSession source) {
        // A new session starts at generation 0 and version 0, with no last-refresh time,
        // revocation time or revocation reason. Creating an id that already exists silently
        // replaces the earlier session and leaves its payload in place.
        Session session = new Session(source.sessionId(), source.subject(), source.tenantId(), source.actorSubject(),
                source.credentialHash(), source.credentialSelectorHash(), 0, source.remembered(),
                source.idleTimeout(), source.idleExpiresAt(), source.createdAt(), null, null, null, 0,
                source.policyBinding(), source.contextBinding());
        sessions.put(session.sessionId(), session);
    }

    @Override
    public synchronized Optional<Session> findByCredentialHash(String credentialHash) {
        // Revoked and expired sessions are still returned. A null argument matches nothing rather
        // than throwing.
        return sessions.values().stream()
                .filter(candidate -> candidate.credentialHash().equals(credentialHash)).findFirst();
    }

    @Override
    public synchronized Optional<Session> findByCredentialSelectorHash(String credentialSelectorHash) {
        // The argument is the receiver of equals, so a null argument throws once any session
        // exists. Sessions with a null selector hash never match.
        return sessions.values().stream()
                .filter(candidate -> credentialSelectorHash.equals(candidate.credentialSelectorHash()))
                .findFirst();
    }

    @Override
    public synchronized CredentialUseResult use(CredentialUse credentialUse) {
        // The order of the checks decides which rejection is reported. For example, a revoked
        // session presented with a wrong hash reports REVOKED, not CREDENTIAL_MISMATCH.
        Session found = sessions.get(credentialUse.sessionId());
        if (found == null) {
            return new CredentialUseRejected(CredentialUseRejection.NOT_FOUND);
        }
        // A session whose context binding is still pending is reported as a credential mismatch,
        // ahead of the revocation and expiry checks.
        if (found.contextBinding() != null && found.contextBinding().pending()) {
            return new CredentialUseRejected(CredentialUseRejection.CREDENTIAL_MISMATCH);
        }
        if (found.revoked()) {
            return new CredentialUseRejected(CredentialUseRejection.REVOKED);
        }
        if (found.expiredAt(credentialUse.usedAt())) {
            return new CredentialUseRejected(CredentialUseRejection.EXPIRED);
        }
        if (!found.credentialHash().equals(credentialUse.currentCredentialHash())) {
            return new CredentialUseRejected(CredentialUseRejection.CREDENTIAL_MISMATCH);
        }
        // A successful use keeps the hash and generation and moves the idle expiry to the caller's
        // value. It sets the last-refresh time to usedAt and bumps the version, for example from
        // version 3 to 4.
        Session updated = new Session(found.sessionId(), found.subject(), found.tenantId(), found.actorSubject(),
                found.credentialHash(), found.credentialSelectorHash(), found.generation(), found.remembered(),
                found.idleTimeout(), credentialUse.nextIdleExpiresAt(), found.createdAt(), credentialUse.usedAt(),
                null, null, found.version() + 1, found.policyBinding(), found.contextBinding());
        sessions.put(updated.sessionId(), updated);
        return new CredentialUsed(updated);
    }

    @Override
    public synchronized RotationResult rotate(Rotation rotation) {
        Session found = sessions.get(rotation.sessionId());
        if (found == null) {
            return new RotationRejected(RotationRejection.NOT_FOUND);
        }
        if (found.contextBinding() != null && found.contextBinding().pending()) {
            return new RotationRejected(RotationRejection.CONFLICT);
        }
        if (found.revoked()) {
            return new RotationRejected(RotationRejection.REVOKED);
        }
        if (found.expiredAt(rotation.rotatedAt())) {
            return new RotationRejected(RotationRejection.EXPIRED);
        }
        // This is an optimistic check: both the expected generation and the current hash must
        // match. If the stored generation is 2 and the caller expects 1, the result is CONFLICT
        // even when the hash is correct.
        if (found.generation() != rotation.expectedGeneration()
                || !found.credentialHash().equals(rotation.currentCredentialHash())) {
            return new RotationRejected(RotationRejection.CONFLICT);
        }
        // The stored credential is replaced, so the old hash is no longer found by
        // findByCredentialHash. For example, generation 2 and version 5 become 3 and 6.
        Session updated = new Session(found.sessionId(), found.subject(), found.tenantId(), found.actorSubject(),
                rotation.replacementCredentialHash(), rotation.replacementCredentialSelectorHash(),
                found.generation() + 1, found.remembered(), found.idleTimeout(), rotation.nextIdleExpiresAt(),
                found.createdAt(), rotation.rotatedAt(), null, null, found.version() + 1, found.policyBinding(),
                found.contextBinding());
        sessions.put(updated.sessionId(), updated);
        return new Rotated(updated);
    }

    @Override
    public synchronized RevocationResult revoke(UUID sessionId, Instant revokedAt, String reason) {
        Session found = sessions.get(sessionId);
        if (found == null) {
            return RevocationResult.NOT_FOUND;
        }
        // The payload is removed before the already-revoked check, so a repeated revoke still
        // clears any payload stored since the first one.
        payloads.remove(sessionId);
        if (found.revoked()) {
            return RevocationResult.ALREADY_REVOKED;
        }
        Session updated = new Session(found.sessionId(), found.subject(), found.tenantId(), found.actorSubject(),
                found.credentialHash(), found.credentialSelectorHash(), found.generation(), found.remembered(),
                found.idleTimeout(), found.idleExpiresAt(), found.createdAt(), found.lastRefreshedAt(), revokedAt,
                reason, found.version() + 1, found.policyBinding(), found.contextBinding());
        sessions.put(updated.sessionId(), updated);
        return RevocationResult.REVOKED;
    }

    @Override
    public synchronized int deleteExpired(Instant now) {
        // The count comes from the size difference. For example, 5 sessions of which 2 are expired
        // leaves 3 and returns 2.
        int before = sessions.size();
        // Removing through the values view removes the map entry. Revoked sessions that have not
        // expired stay in the store.
        sessions.values().removeIf(candidate -> {
            if (!candidate.expiredAt(now)) {
                return false;
            }
            payloads.remove(candidate.sessionId());
            return true;
        });
        return before - sessions.size();
    }

    @Override
    public synchronized Optional<Session> activatePending(
            String hash, String context, String app, Instant now) {
        // This call re-enters the same instance lock and takes the earliest session with the hash.
        Session found = findByCredentialHash(hash).orElse(null);
        // The activation window must end strictly after now, so an activationExpiresAt equal to
        // now yields empty. Context and app are compared null-safely.
        if (found == null || found.revoked() || found.expiredAt(now)
                || found.contextBinding() == null || !found.contextBinding().pending()
                || !found.contextBinding().activationExpiresAt().isAfter(now)
                || !Objects.equals(context, found.contextBinding().value())
                || !Objects.equals(app, found.contextBinding().app())) {
            return Optional.empty();
        }
        // Only the context binding changes, to its activated form, and the version is bumped. A
        // later use or rotate no longer rejects the session as pending.
        Session active = new Session(found.sessionId(), found.subject(), found.tenantId(),
                found.actorSubject(), found.credentialHash(), found.credentialSelectorHash(), found.generation(),
                found.remembered(), found.idleTimeout(), found.idleExpiresAt(), found.createdAt(),
                found.lastRefreshedAt(), null, null, found.version() + 1, found.policyBinding(),
                found.contextBinding().activated());
        sessions.put(active.sessionId(), active);
        return Optional.of(active);
    }

    /**
     * Unlike deleteExpired, this also removes sessions that are revoked but not yet expired, and
     * it returns no count.
     */
    synchronized void deleteInactive(Instant now) {
        sessions.values().removeIf(candidate -> {
            if (!candidate.revoked() && !candidate.expiredAt(now)) {
                return false;
            }
            payloads.remove(candidate.sessionId());
            return true;
        });
    }

    /**
     * Matches only the session's own subject, not its actor subject as revokeByPrincipal does.
     * Revoked and expired sessions are included, in insertion order.
     */
    synchronized List<Session> findBySubject(String subject) {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.subject().equals(subject)) {
                result.add(session);
            }
        }
        return List.copyOf(result);
    }

    synchronized Optional<Map<String, Object>> payload(UUID sessionId) {
        return Optional.ofNullable(payloads.get(sessionId));
    }

    /**
     * A revoked session is still present, so its payload can be set again here. A deleted or
     * never-created id throws instead.
     */
    synchronized void updatePayload(UUID sessionId, Map<String, Object> payload) {
        if (!sessions.containsKey(sessionId)) {
            throw new IllegalStateException("Cannot update payload for a missing mock session");
        }
        payloads.put(sessionId, Map.copyOf(payload));
    }

    synchronized int sessionCount() {
        return sessions.size();
    }

    synchronized int payloadCount() {
        return payloads.size();
    }
}
