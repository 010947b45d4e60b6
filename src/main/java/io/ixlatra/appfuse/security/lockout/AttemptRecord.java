package io.ixlatra.appfuse.security.lockout;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;

/**
 * The failed-login tally of one account and, once past the threshold, when its lock ends.
 */
public record AttemptRecord(int failureCount, LocalDateTime lockedUntil) implements Serializable {

    public boolean isLocked(LocalDateTime now) {
        return lockedUntil != null && lockedUntil.isAfter(now);
    }

    /** Minutes until the lock ends, rounded up; 0 when not locked. */
    public long remainingMinutes(LocalDateTime now) {
        if (!isLocked(now)) {
            return 0;
        }
        long seconds = Duration.between(now, lockedUntil).toSeconds();
        return (seconds + 59) / 60;
    }
}
