/*
 * Single-method hook that decides whether a stored session family may continue, given its subject
 * and actor principals, the grantors and the current time. Context normalizes grantors into an
 * immutable list, and Decision requires every denial to carry a reason.
 */
package io.ixlatra.appfuse.security.auth;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/** Revalidates one server-side Session family against its current principals. */
@FunctionalInterface
public interface SessionEligibilityPolicy {
  Decision revalidate(Context context);

  record Context(
      RefreshSessionStore.Session session,
      AuthPrincipal subjectPrincipal,
      AuthPrincipal actorPrincipal,
      List<String> grantors,
      Instant now) {
    public Context {
      Objects.requireNonNull(session, "session must not be null");
      Objects.requireNonNull(subjectPrincipal, "subjectPrincipal must not be null");
      Objects.requireNonNull(actorPrincipal, "actorPrincipal must not be null");
      // A null grantors list becomes empty; List.copyOf makes an immutable copy and throws on null
      // elements.
      grantors = grantors == null ? List.of() : List.copyOf(grantors);
      Objects.requireNonNull(now, "now must not be null");
    }
  }

  record Decision(boolean eligible, String reason) {
    public Decision {
      if (!eligible && (reason == null || reason.isBlank())) {
        throw new IllegalArgumentException("ineligible decision requires a reason");
      }
      // Trimming comes after the check, so deny(" locked ") stores "locked"; an allowed decision
      // may keep a reason, and a blank one becomes "".
      reason = reason == null ? null : reason.trim();
    }

    public static Decision allow() {
      return new Decision(true, null);
    }

    public static Decision deny(String reason) {
      return new Decision(false, reason);
    }
  }
}
