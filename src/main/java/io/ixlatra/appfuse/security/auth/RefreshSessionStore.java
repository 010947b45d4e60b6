/*
 * Defines the storage contract for server-side refresh session families, found by a hash of the
 * refresh credential or by a selector hash, together with the records passed in and out. A caller
 * creates a family with NewSession, then checks the current credential with use() or replaces it
 * with rotate(); each returns a sealed result that holds either the updated Session or an enum
 * reason, so callers must handle both variants. Optional operations have defaults that throw,
 * return empty, or return an empty set, and capabilities() is where a store declares which of them
 * it supports. Every record constructor shares the two validation helpers at the bottom.
 */
package io.ixlatra.appfuse.security.auth;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Persists server-side refresh session families by credential hash. */
public interface RefreshSessionStore {

  /**
   * Defaults to no capabilities, and SessionFamilyProfile.requireCapabilities rejects a store
   * unless all three values are reported, so a store implementing lookup and both revocations must
   * list them here to be accepted by a bounded profile.
   */
  default Set<SessionStoreCapability> capabilities() {
    return Set.of();
  }

  /** Revoke every session family for a principal, returning affected family identifiers. */
  default Set<UUID> revokeByPrincipal(String subject, Instant at, String reason) {
    // Unsupported stores fail with an exception here, whereas revokeByPolicy reports an empty set
    // instead.
    throw new UnsupportedOperationException("Principal Session revocation is not supported");
  }

  /** Persist a newly issued session family. */
  void create(NewSession session);

  /** Look up one session family by stored credential hash. */
  Optional<Session> findByCredentialHash(String credentialHash);

  /** Look up one session family by its stable selector. */
  Optional<Session> findByCredentialSelectorHash(String credentialSelectorHash);

  /** Look up one session family by identifier. */
  default Optional<Session> findBySessionId(UUID sessionId) {
    throw new UnsupportedOperationException("Session family lookup is not supported");
  }

  /** Validate and use the active credential, advancing the idle deadline. */
  CredentialUseResult use(CredentialUse use);

  /** Rotate the exact expected family generation and hash atomically. */
  RotationResult rotate(Rotation rotation);

  /** Revoke one session family by identifier. */
  RevocationResult revoke(UUID sessionId, Instant revokedAt, String reason);

  /** Revoke all families governed by one policy binding reference. */
  default Set<UUID> revokeByPolicy(
      String policy, String reference, Instant revokedAt, String reason) {
    // The default empty set looks the same as "no family bound to this policy", so only
    // capabilities() containing POLICY_REVOCATION tells the two apart.
    return Set.of();
  }

  /** Activate a pending family using its context. */
  default Optional<Session> activatePending(
      String credentialHash, String context, String app, Instant now) {
    // The default empty result is the same answer as "no pending family matches", so activation
    // never succeeds on a store that keeps this default.
    return Optional.empty();
  }

  /** Delete expired families relative to the cutoff. */
  int deleteExpired(Instant cutoff);

  /**
   * Input for create(); unlike Session it carries no generation, version or revocation fields.
   */
  record NewSession(
      UUID sessionId,
      String subject,
      String tenantId,
      String actorSubject,
      String credentialHash,
      String credentialSelectorHash,
      boolean remembered,
      Duration idleTimeout,
      Instant idleExpiresAt,
      Instant createdAt,
      SessionPolicyBinding policyBinding,
      SessionContextBinding contextBinding) {

    /**
     * Required: sessionId, subject, both hashes, idleTimeout and both instants; tenantId,
     * actorSubject, policyBinding and contextBinding may be null.
     */
    public NewSession {
      Objects.requireNonNull(sessionId, "sessionId must not be null");
      requireText(subject, "subject");
      requireText(credentialHash, "credentialHash");
      requireText(credentialSelectorHash, "credentialSelectorHash");
      requirePositive(idleTimeout, "idleTimeout");
      Objects.requireNonNull(idleExpiresAt, "idleExpiresAt must not be null");
      Objects.requireNonNull(createdAt, "createdAt must not be null");
    }

    public NewSession(
        UUID sessionId,
        String subject,
        String tenantId,
        String actorSubject,
        String credentialHash,
        String credentialSelectorHash,
        boolean remembered,
        Duration idleTimeout,
        Instant idleExpiresAt,
        Instant createdAt,
        SessionPolicyBinding policyBinding) {
      this(
          sessionId,
          subject,
          tenantId,
          actorSubject,
          credentialHash,
          credentialSelectorHash,
          remembered,
          idleTimeout,
          idleExpiresAt,
          createdAt,
          policyBinding,
          null);
    }

    /**
     * Chains through the overload above, which supplies null for the context binding, so both
     * bindings end up null.
     */
    public NewSession(
        UUID sessionId,
        String subject,
        String tenantId,
        String actorSubject,
        String credentialHash,
        String credentialSelectorHash,
        boolean remembered,
        Duration idleTimeout,
        Instant idleExpiresAt,
        Instant createdAt) {
      this(
          sessionId,
          subject,
          tenantId,
          actorSubject,
          credentialHash,
          credentialSelectorHash,
          remembered,
          idleTimeout,
          idleExpiresAt,
          createdAt,
          null);
    }
  }

  record Session(
      UUID sessionId,
      String subject,
      String tenantId,
      String actorSubject,
      String credentialHash,
      String credentialSelectorHash,
      long generation,
      boolean remembered,
      Duration idleTimeout,
      Instant idleExpiresAt,
      Instant createdAt,
      Instant lastRefreshedAt,
      Instant revokedAt,
      String revokeReason,
      long version,
      SessionPolicyBinding policyBinding,
      SessionContextBinding contextBinding) {

    /**
     * Unlike NewSession, credentialSelectorHash is not required here, so a Session may hold a null
     * or blank selector.
     */
    public Session {
      Objects.requireNonNull(sessionId, "sessionId must not be null");
      requireText(subject, "subject");
      requireText(credentialHash, "credentialHash");
      requirePositive(idleTimeout, "idleTimeout");
      Objects.requireNonNull(idleExpiresAt, "idleExpiresAt must not be null");
      Objects.requireNonNull(createdAt, "createdAt must not be null");
    }

    public Session(
        UUID sessionId,
        String subject,
        String tenantId,
        String actorSubject,
        String credentialHash,
        String credentialSelectorHash,
        long generation,
        boolean remembered,
        Duration idleTimeout,
        Instant idleExpiresAt,
        Instant createdAt,
        Instant lastRefreshedAt,
        Instant revokedAt,
        String revokeReason,
        long version,
        SessionPolicyBinding policyBinding) {
      this(
          sessionId,
          subject,
          tenantId,
          actorSubject,
          credentialHash,
          credentialSelectorHash,
          generation,
          remembered,
          idleTimeout,
          idleExpiresAt,
          createdAt,
          lastRefreshedAt,
          revokedAt,
          revokeReason,
          version,
          policyBinding,
          null);
    }

    /**
     * Chains through the policy-binding overload, which then passes null for the context binding.
     */
    public Session(
        UUID sessionId,
        String subject,
        String tenantId,
        String actorSubject,
        String credentialHash,
        String credentialSelectorHash,
        long generation,
        boolean remembered,
        Duration idleTimeout,
        Instant idleExpiresAt,
        Instant createdAt,
        Instant lastRefreshedAt,
        Instant revokedAt,
        String revokeReason,
        long version) {
      this(
          sessionId,
          subject,
          tenantId,
          actorSubject,
          credentialHash,
          credentialSelectorHash,
          generation,
          remembered,
          idleTimeout,
          idleExpiresAt,
          createdAt,
          lastRefreshedAt,
          revokedAt,
          revokeReason,
          version,
          null);
    }

    public boolean revoked() {
      // Revocation is signalled solely by a non-null revokedAt; revokeReason is not consulted.
      return revokedAt != null;
    }

    public boolean expiredAt(Instant now) {
      // Expiry is inclusive: with idleExpiresAt 10:00:00 and now 10:00:00, isAfter is false so the
      // session counts as expired; the policy deadline is checked by the same inclusive rule.
      return !idleExpiresAt.isAfter(now) || policyExpiredAt(now);
    }

    public boolean policyExpiredAt(Instant now) {
      // A missing binding or a null validUntil means the family has no absolute deadline.
      return policyBinding != null
          && policyBinding.validUntil() != null
          && !policyBinding.validUntil().isAfter(now);
    }
  }

  /**
   * rotate() input: expectedGeneration and currentCredentialHash describe the exact state to
   * replace; expectedGeneration itself is not range-checked.
   */
  record Rotation(
      UUID sessionId,
      long expectedGeneration,
      String currentCredentialHash,
      String replacementCredentialHash,
      String replacementCredentialSelectorHash,
      Instant rotatedAt,
      Instant nextIdleExpiresAt) {

    public Rotation {
      Objects.requireNonNull(sessionId, "sessionId must not be null");
      requireText(currentCredentialHash, "currentCredentialHash");
      requireText(replacementCredentialHash, "replacementCredentialHash");
      requireText(replacementCredentialSelectorHash, "replacementCredentialSelectorHash");
      Objects.requireNonNull(rotatedAt, "rotatedAt must not be null");
      Objects.requireNonNull(nextIdleExpiresAt, "nextIdleExpiresAt must not be null");
    }
  }

  record CredentialUse(
      UUID sessionId, String currentCredentialHash, Instant usedAt, Instant nextIdleExpiresAt) {
    public CredentialUse {
      Objects.requireNonNull(sessionId, "sessionId must not be null");
      requireText(currentCredentialHash, "currentCredentialHash");
      Objects.requireNonNull(usedAt, "usedAt must not be null");
      Objects.requireNonNull(nextIdleExpiresAt, "nextIdleExpiresAt must not be null");
    }
  }

  sealed interface CredentialUseResult permits CredentialUsed, CredentialUseRejected {}

  record CredentialUsed(Session session) implements CredentialUseResult {
    public CredentialUsed {
      Objects.requireNonNull(session, "session must not be null");
    }
  }

  record CredentialUseRejected(CredentialUseRejection reason) implements CredentialUseResult {
    public CredentialUseRejected {
      Objects.requireNonNull(reason, "reason must not be null");
    }
  }

  /**
   * CREDENTIAL_MISMATCH exists only for use(), while CONFLICT exists only for rotate().
   */
  enum CredentialUseRejection {
    NOT_FOUND,
    REVOKED,
    EXPIRED,
    CREDENTIAL_MISMATCH
  }

  sealed interface RotationResult permits Rotated, RotationRejected {}

  record Rotated(Session session) implements RotationResult {
    public Rotated {
      Objects.requireNonNull(session, "session must not be null");
    }
  }

  record RotationRejected(RotationRejection reason) implements RotationResult {
    public RotationRejected {
      Objects.requireNonNull(reason, "reason must not be null");
    }
  }

  enum RotationRejection {
    NOT_FOUND,
    REVOKED,
    EXPIRED,
    CONFLICT
  }

  /**
   * Revocation returns only a status, never the revoked Session.
   */
  enum RevocationResult {
    REVOKED,
    ALREADY_REVOKED,
    NOT_FOUND
  }

  private static void requireText(String value, String name) {
    // isBlank also treats whitespace-only strings as missing.
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
  }

  private static void requirePositive(Duration value, String name) {
    Objects.requireNonNull(value, name + " must not be null");
    // The toMillis check rejects positive durations under one millisecond:
    // Duration.ofNanos(500_000) is neither zero nor negative but toMillis() gives 0, so it fails.
    if (value.isZero() || value.isNegative() || value.toMillis() == 0L) {
      throw new IllegalArgumentException(name + " must be at least one millisecond");
    }
  }
}
