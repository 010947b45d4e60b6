package io.ixlatra.appfuse.security.lockout;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.exception.LockoutException;
import io.ixlatra.appfuse.security.auth.internal.LoginCacheAccess;

import java.time.Duration;
import java.time.LocalDateTime;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;

/**
 * Temporarily locks an account after too many consecutive failed login attempts.
 *
 * After N failures the account is blocked for a duration that grows with
 * each additional failure beyond the threshold. A successful login clears
 * the counter, and the block expires on its own.
 *
 * Failure tallies live in a {@link Cache}; a failure whose tally cannot be
 * read is not counted.
 */
public class LoginLockout implements UserDetailsChecker, ApplicationEventPublisherAware {

    private static final String LOCKED_MSG =
            "Too many failed login attempts (${0}). Account is locked for ${1} minutes.";

    private final LoginCacheAccess<String, AttemptRecord> cacheAccess;
    private final int threshold;
    private final Duration step;
    private final UserDetailsChecker accountStatus = new AccountStatusUserDetailsChecker();

    /**
     * Creates a lockout policy.
     *
     * @param cache     failure tally cache, keyed by username
     * @param threshold number of consecutive failures before the account locks (&gt; 0)
     * @param step      lockout duration grows by this step per failure beyond the threshold (&gt; 0)
     */
    public LoginLockout(Cache<String, AttemptRecord> cache, int threshold, Duration step) {
        if (cache == null) {
            throw new IllegalArgumentException("Cache cannot be null");
        }
        if (threshold <= 0) {
            throw new IllegalArgumentException("Threshold must be positive");
        }
        // A zero step would make every lockout zero-length, so it is rejected along with negative
        // steps.
        if (step == null || step.isZero() || step.isNegative()) {
            throw new IllegalArgumentException("Step must be a positive duration");
        }
        this.cacheAccess = new LoginCacheAccess<>(cache, "login-lockout");
        this.threshold = threshold;
        this.step = step;
    }

    @Override
    public void check(UserDetails user) {
        // If no record can be read, the account is not treated as locked.
        AttemptRecord record = cacheAccess.get(user.getUsername()).value();
        LocalDateTime now = LocalDateTime.now();
        // A record below the threshold has no lockedUntil, so only a stored expiry in the future
        // locks.
        if (record != null && record.isLocked(now)) {
            throw new LockoutException(LOCKED_MSG, record.failureCount(), record.remainingMinutes(now));
        }

        // also check regular account status
        accountStatus.check(user);
    }

    @EventListener
    public void onFailure(AuthenticationFailureBadCredentialsEvent event) {
        // The tally is keyed by the name as submitted. check() looks it up by
        // UserDetails.getUsername(), so the two must agree for a lock to take effect.
        String username = event.getAuthentication().getName();
        LoginCacheAccess.Read<AttemptRecord> read = cacheAccess.get(username);
        if (!read.available()) {
            // A transient read failure must not reset the tally.
            return;
        }
        AttemptRecord previous = read.value();
        // Each failure extends the previous tally. With threshold 5, the 5th failure is the first
        // to set a lock.
        int count = (previous == null ? 0 : previous.failureCount()) + 1;
        // The lockout is stored as an absolute expiry, so every check is a pure
        // comparison against the clock.
        LocalDateTime lockedUntil = count >= threshold
                ? LocalDateTime.now().plus(lockoutDuration(count))
                : null;
        // The put overwrites the previous record. The count and lock expiry are replaced together.
        cacheAccess.put(username, new AttemptRecord(count, lockedUntil));
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        // A successful login drops the record entirely, resetting both the count and any lock.
        clear(event.getAuthentication().getName());
    }

    /**
     * Removes the tally and any active lock at once.
     */
    public void clear(String username) {
        cacheAccess.remove(username);
    }

    /**
     * Duration of the lockout for a given count of consecutive failures.
     * The duration grows by {@code step} for each failure beyond the threshold.
     * Override for custom growth strategies.
     *
     * @param failureCount total consecutive failures including the current one
     * @return how long the account should stay locked
     */
    protected Duration lockoutDuration(int failureCount) {
        // Example with threshold 5 and a 5-minute step: failure 5 locks for 5 minutes, failure 6
        // for 10, failure 7 for 15. The 1L makes the arithmetic long, and multipliedBy throws
        // ArithmeticException if the Duration overflows.
        return step.multipliedBy(failureCount - threshold + 1L);
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        // The cache access receives the publisher and publishes through it.
        cacheAccess.setEventPublisher(publisher);
    }
}
