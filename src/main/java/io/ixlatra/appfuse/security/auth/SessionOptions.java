/*
 * Holds whether a session is remembered and its idle timeout, which must be at least one
 * millisecond; the two factories only fix the remembered flag.
 */
package io.ixlatra.appfuse.security.auth;

import java.time.Duration;
import java.util.Objects;

/** Validated idle-session options. */
public record SessionOptions(boolean remembered, Duration idleTimeout) {

  public SessionOptions {
    Objects.requireNonNull(idleTimeout, "idleTimeout must not be null");
    // For example Duration.ofNanos(999_999) is positive, but toMillis() gives 0, so it is
    // rejected.
    if (idleTimeout.isZero() || idleTimeout.isNegative() || idleTimeout.toMillis() == 0L) {
      throw new IllegalArgumentException("idleTimeout must be at least one millisecond");
    }
  }

  /** Creates non-remembered options. */
  public static SessionOptions nonRemembered(Duration idleTimeout) {
    return new SessionOptions(false, idleTimeout);
  }

  /** Creates remembered options. */
  public static SessionOptions remembered(Duration idleTimeout) {
    return new SessionOptions(true, idleTimeout);
  }
}
