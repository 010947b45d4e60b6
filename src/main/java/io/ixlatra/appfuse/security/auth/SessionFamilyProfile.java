/*
 * Names a bounded session policy with an absolute lifetime and checks that a store can support it.
 * The lifetime must be positive whole seconds: Duration.ofMillis(1500) has getNano() of 500000000
 * and is rejected, while Duration.ofSeconds(90) passes.
 */
package io.ixlatra.appfuse.security.auth;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

/** Optional bounded-lifetime Session family policy. */
public record SessionFamilyProfile(String policyId, Duration absoluteLifetime) {
  public SessionFamilyProfile(String policyId, Duration absoluteLifetime) {
    if (policyId == null || policyId.isBlank()) {
      throw new IllegalArgumentException("Session policy ID must not be blank");
    }
    // The id is trimmed only after the blank check, so surrounding spaces never reach the stored
    // id.
    this.policyId = policyId.trim();
    Objects.requireNonNull(absoluteLifetime, "Session lifetime must not be null");
    if (absoluteLifetime.isNegative()
        || absoluteLifetime.isZero()
        || absoluteLifetime.getNano() != 0) {
      throw new IllegalArgumentException("Session lifetime must be positive whole seconds");
    }
    this.absoluteLifetime = absoluteLifetime;
  }

  public void requireCapabilities(RefreshSessionStore store) {
    // Set.of(values()) holds each enum constant, so the store must report every one; extra entries
    // are ignored, and the default empty capabilities set always fails.
    if (!store.capabilities().containsAll(Set.of(SessionStoreCapability.values()))) {
      throw new IllegalStateException(
          "Bounded Session profile requires family lookup and principal/policy revocation");
    }
  }
}
