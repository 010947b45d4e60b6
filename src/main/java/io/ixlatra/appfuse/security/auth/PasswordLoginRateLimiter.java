package io.ixlatra.appfuse.security.auth;

import java.time.Instant;

/** Password-login throttling; decides whether a login attempt may proceed. */
public interface PasswordLoginRateLimiter {
  /**
   * The attempt may proceed only when the returned decision has allowed set to true.
   */
  Decision evaluate(String username, String clientKey);

  record Decision(
      boolean allowed,
      int limit,
      int remaining,
      Instant resetAt,
      long retryAfterSeconds,
      boolean degraded) {}
}
