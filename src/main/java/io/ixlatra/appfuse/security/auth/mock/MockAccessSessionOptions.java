/*
 * Validates mock session settings when the record is built. The cookie name must consist only of
 * the listed token characters. Each duration must be positive whole seconds no larger than
 * 9,007,199,254,740 seconds. The replay window must be at least the maximum session lifetime.
 * defaults() supplies 15 minutes of access, a 12-hour session and a 24-hour replay window.
 */
package io.ixlatra.appfuse.security.auth.mock;

import java.time.Duration;
import java.util.Objects;

public record MockAccessSessionOptions(String cookieName, Duration maxAccessTtl, Duration maxSessionTtl,
                                       Duration issuanceReplayWindow) {

    public MockAccessSessionOptions {
        if (cookieName == null || !cookieName.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+"))
            throw new IllegalArgumentException("Invalid mock Cookie name");
        for (Duration value : new Duration[] { maxAccessTtl, maxSessionTtl, issuanceReplayWindow }) {
            Objects.requireNonNull(value, "Mock Session duration must not be null");
            if (value.isNegative() || value.isZero() || value.getNano() != 0 || value.getSeconds() > 9_007_199_254_740L)
                throw new IllegalArgumentException("Mock Session durations must be positive safe whole seconds");
        }
        // Equal values pass; for example, a session TTL of 43200 seconds needs a replay window of
        // at least 43200.
        if (issuanceReplayWindow.compareTo(maxSessionTtl) < 0)
            throw new IllegalArgumentException("Replay window must cover the maximum Session lifetime");
    }

    public static MockAccessSessionOptions defaults() {
        return new MockAccessSessionOptions("APP_SERVER_REFRESH", Duration.ofSeconds(900),
            Duration.ofSeconds(43200), Duration.ofSeconds(86400));
    }
}
