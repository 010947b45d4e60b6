/*
 * Normalizes the policy stored on a family: policy is trimmed and required, a blank reference
 * becomes null, and actor authorities are filtered and trimmed into an immutable set.
 */
package io.ixlatra.appfuse.security.auth;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

/** Immutable revocation policy stored on a Session family. */
public record SessionPolicyBinding(
    String policy,
    String reference,
    Instant validUntil,
    Set<String> requiredActorAuthorities) {
  public SessionPolicyBinding(String policy, String reference, Instant validUntil) {
    // The three-argument form means no actor authorities are required.
    this(policy, reference, validUntil, Set.of());
  }

  public SessionPolicyBinding {
    if (policy == null || policy.isBlank())
      throw new IllegalArgumentException("policy must not be blank");
    policy = policy.trim();
    // A blank reference is treated the same as an absent one.
    reference = reference == null || reference.isBlank() ? null : reference.trim();
    requiredActorAuthorities = normalize(requiredActorAuthorities);
  }

  private static Set<String> normalize(Set<String> values) {
    if (values == null || values.isEmpty()) return Set.of();
    LinkedHashSet<String> copy = new LinkedHashSet<>();
    // Null and blank entries are dropped and the rest trimmed, so {" admin", "admin "} collapses
    // to {"admin"}; Set.copyOf does not keep insertion order.
    values.stream()
        .filter(value -> value != null && !value.isBlank())
        .map(String::trim)
        .forEach(copy::add);
    return Set.copyOf(copy);
  }
}
