package io.ixlatra.appfuse.notification.outbox;

/**
 * Configurable retry policy for outbox dispatch.
 *
 * @param maxAttempts        total attempts allowed (at least 1)
 * @param baseBackoffSeconds base wait duration (at least 0)
 * @param maxBackoffSeconds  ceiling on backoff duration (at least baseBackoffSeconds)
 */
public record RetryPolicy(int maxAttempts, long baseBackoffSeconds, long maxBackoffSeconds) {

    /**
     * Validation runs before the fields are assigned, so no invalid policy can exist; (1, 0, 0) is
     * the smallest valid policy.
     */
    public RetryPolicy {
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be >= 1, got " + maxAttempts);
        }
        if (baseBackoffSeconds < 0) {
            throw new IllegalArgumentException("baseBackoffSeconds must be >= 0, got " + baseBackoffSeconds);
        }
        // Equal values are accepted; only a ceiling below the base is rejected.
        if (maxBackoffSeconds < baseBackoffSeconds) {
            throw new IllegalArgumentException(
                    "maxBackoffSeconds (" + maxBackoffSeconds + ") must be >= baseBackoffSeconds (" + baseBackoffSeconds + ")");
        }
    }
}
