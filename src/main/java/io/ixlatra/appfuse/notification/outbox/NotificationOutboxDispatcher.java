package io.ixlatra.appfuse.notification.outbox;

import io.ixlatra.appfuse.jpa.tenant.TenantAware;
import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.DeliveryResult;
import io.ixlatra.appfuse.notification.NotificationChannel;
import io.ixlatra.appfuse.notification.OutboundMessage;
import io.ixlatra.appfuse.security.crypto.TextCipher;
import io.ixlatra.appfuse.security.tenant.TenantContext;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Async;

/**
 * Claims a due outbox row, hands it to its channel, and records the outcome.
 * Shared by the polling sweep and the async dispatch so both use the exact
 * same claim/send/record logic - the claim makes concurrent dispatch safe.
 *
 * <p>Multi-tenancy: rows that are {@link TenantAware} are delivered with their
 * tenant bound through {@link TenantContext}.
 */
@Slf4j
public class NotificationOutboxDispatcher {

    /**
     * Default claim duration. A row stuck in SENDING past this window is reclaimable
     * on the next tick, recovering from a worker that claimed but died mid-delivery.
     */
    public static final long DEFAULT_CLAIM_TIMEOUT_SECONDS = 300L;

    private final NotificationOutboxRepositoryBase<?> repository;
    private final Map<ChannelType, NotificationChannel> channels;
    private final List<NotificationDeliveryListener> deliveryListeners;
    private final int batchSize;
    private final long claimTimeoutSeconds;
    private final RetryPolicyResolver retryPolicyResolver;
    private final Clock clock;
    private final TextCipher payloadCipher;

    public NotificationOutboxDispatcher(NotificationOutboxRepositoryBase<?> repository,
                                        List<NotificationChannel> channels,
                                        List<NotificationDeliveryListener> deliveryListeners,
                                        int batchSize,
                                        long claimTimeoutSeconds,
                                        RetryPolicyResolver retryPolicyResolver,
                                        Clock clock) {
        this(repository, channels, deliveryListeners, batchSize, claimTimeoutSeconds, retryPolicyResolver,
                clock, TextCipher.identity());
    }

    public NotificationOutboxDispatcher(NotificationOutboxRepositoryBase<?> repository,
                                        List<NotificationChannel> channels,
                                        List<NotificationDeliveryListener> deliveryListeners,
                                        int batchSize,
                                        long claimTimeoutSeconds,
                                        RetryPolicyResolver retryPolicyResolver,
                                        Clock clock,
                                        TextCipher payloadCipher) {
        this.repository = repository;
        // toMap throws IllegalStateException when two channels report the same type, so each type
        // needs exactly one channel.
        this.channels = channels.stream()
                .collect(Collectors.toMap(NotificationChannel::type, Function.identity()));
        // A null listener list is treated as empty.
        this.deliveryListeners = deliveryListeners != null ? deliveryListeners : List.of();
        this.batchSize = batchSize;
        // A zero or negative timeout falls back to 300 seconds.
        this.claimTimeoutSeconds = claimTimeoutSeconds > 0 ? claimTimeoutSeconds : DEFAULT_CLAIM_TIMEOUT_SECONDS;
        this.retryPolicyResolver = retryPolicyResolver;
        this.clock = clock;
        this.payloadCipher = Objects.requireNonNull(payloadCipher, "payloadCipher is required");
    }

    /**
     * Best-effort immediate delivery on the async executor. A row not delivered
     * here is still picked up by the outbox poll.
     */
    @Async
    public void dispatchAsync(UUID outboxId) {
        dispatchOne(outboxId);
    }

    /**
     * Fallback poll sweep: dispatches up to {@code batchSize} due rows, including
     * failed rows whose retry window has opened. Running it repeatedly is harmless -
     * each row is claimed before delivery, so two concurrent sweeps cannot send the
     * same row twice. Polling is the safety net; {@link #dispatchAsync} is the speed.
     */
    public int dispatchPending() {
        // SENDING is included so rows whose claim has expired are picked up again. A live claim
        // has nextAttemptAt in the future, so it does not match.
        List<? extends NotificationOutboxBase> due = repository.findDueForDispatch(
                List.of(OutboxStatus.PENDING, OutboxStatus.FAILED, OutboxStatus.SENDING),
                clock.instant(),
                PageRequest.of(0, batchSize));
        // Each row is still claimed on its own; rows another worker took after this query are
        // skipped inside dispatchOne.
        for (NotificationOutboxBase row : due) {
            dispatchOne(row.getId());
        }
        if (!due.isEmpty()) {
            log.debug("Notification outbox poll dispatched {} row(s)", due.size());
        }
        // Counts rows found due, including any that another worker claimed first.
        return due.size();
    }

    /** Claims and delivers one row by id. Safe to call from any thread; no-op if another worker owns it. */
    void dispatchOne(UUID outboxId) {
        claimAndDeliver(repository, outboxId);
    }

    private <T extends NotificationOutboxBase> void claimAndDeliver(NotificationOutboxRepositoryBase<T> repository, UUID outboxId) {
        Instant now = clock.instant();
        // The conditional UPDATE acts as the lock, because only one caller gets 1 for a due row.
        // reclaimAt makes the row due again if this worker dies; for example, with the default
        // timeout it becomes due at now + 300s.
        int claimed = repository.claim(outboxId, now, now.plusSeconds(claimTimeoutSeconds));
        if (claimed == 0) {
            return;
        }
        // claim clears the persistence context, so this read returns the row as SENDING rather
        // than a stale cached copy. Null means the row was deleted after the claim.
        T row = repository.findById(outboxId).orElse(null);
        if (row == null) {
            return;
        }

        String tenantId = tenantIdOf(row);
        if (tenantId != null) {
            // The tenant stays bound for the send, the save and the listener calls.
            TenantContext.runAs(tenantId, () -> deliver(repository, row));
        } else {
            deliver(repository, row);
        }
    }

    /**
     * Sends one claimed row through its channel, records the outcome on the row,
     * saves it and notifies the listeners. A row past its delivery deadline is
     * suppressed without being sent.
     */
    private <T extends NotificationOutboxBase> void deliver(NotificationOutboxRepositoryBase<T> repository, T row) {
        // Read before recordFailure increments attempts. With attempts 0, this is attempt 1.
        int attemptNo = row.getAttempts() + 1;
        NotificationChannel channel = channels.get(row.getChannel());
        DeliveryResult result;
        // The deadline is exclusive: at exactly deliveryExpiresAt the row is already suppressed.
        // It is checked before the channel, so an expired row is never sent.
        if (row.getDeliveryExpiresAt() != null && !clock.instant().isBefore(row.getDeliveryExpiresAt())) {
            result = DeliveryResult.suppressed("Delivery deadline expired");
        } else if (channel == null) {
            // A missing channel counts as an ordinary failure, so it goes through backoff and
            // eventually dead-letters.
            result = DeliveryResult.failed("No channel registered for " + row.getChannel());
        } else {
            try {
                result = channel.send(toMessage(row));
            } catch (Exception e) {
                // Turning the exception into a failed result means the row is still saved and
                // leaves SENDING.
                result = DeliveryResult.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        if (result.delivered()) {
            row.markSent(clock.instant());
            log.info("[AUDIT] Notification delivered (type={}, channel={}, outboxId={})",
                    row.getType(), row.getChannel(), row.getId());
        } else if (result.suppressed()) {
            row.markSuppressed(result.detail());
            log.warn("[AUDIT] Notification suppressed by policy (type={}, channel={}, outboxId={}): {}",
                    row.getType(), row.getChannel(), row.getId(), result.detail());
        } else {
            // Backoff uses the attempt count from before the increment, so the first failure waits
            // the base delay.
            row.recordFailure(result.detail(), nextAttemptAt(row.getType(), row.getAttempts()));
            if (row.getStatus() == OutboxStatus.DEAD) {
                log.error("[AUDIT] Notification dead-lettered after {} attempts (type={}, outboxId={}): {}",
                        row.getAttempts(), row.getType(), row.getId(), result.detail());
            } else {
                log.warn("[AUDIT] Notification delivery failed, will retry (attempt {}, type={}, outboxId={}): {}",
                        row.getAttempts(), row.getType(), row.getId(), result.detail());
            }
        }
        // Saving is what moves the row out of SENDING. If it is skipped, the row stays claimed
        // until its reclaim time.
        repository.save(row);
        // Listeners run after the save, so they see the stored outcome; listener failures do not
        // undo it.
        notifyListeners(row, attemptNo, result);
    }

    /** Best-effort hand-off to delivery listeners; a failure never affects bookkeeping. */
    private void notifyListeners(OutboxView row, int attemptNo, DeliveryResult result) {
        for (NotificationDeliveryListener listener : deliveryListeners) {
            try {
                listener.onAttempt(row, attemptNo, result);
            } catch (Exception e) {
                // The exception is logged and dropped, and the remaining listeners still run.
                log.warn("Notification delivery listener failed (outboxId={}): {}", row.getId(), e.getMessage());
            }
        }
    }

    /**
     * Subject, body and deep link pass through payloadCipher.decrypt here for sending. The row
     * itself keeps the stored form.
     */
    private OutboundMessage toMessage(NotificationOutboxBase row) {
        return new OutboundMessage(
                row.getType(),
                row.getRecipientUserId(),
                row.getRecipientAddress(),
                row.getCcRecipientAddresses(),
                payloadCipher.decrypt(row.getSubject()),
                payloadCipher.decrypt(row.getBody()),
                payloadCipher.decrypt(row.getDeepLink()),
                tenantIdOf(row),
                row.getId().toString());
    }

    /**
     * Returns the real tenant id from the row, or {@code null} for rows without
     * a tenant. The root tenant maps to null.
     */
    private static String tenantIdOf(NotificationOutboxBase row) {
        if (row instanceof TenantAware tenantAware) {
            String tenantId = tenantAware.getTenantId();
            // The "__root__" tenant is treated like no tenant, so its rows are delivered without
            // binding a TenantContext.
            if (tenantId != null && !"__root__".equals(tenantId)) {
                return tenantId;
            }
        }
        return null;
    }

    /** Exponential backoff keyed by notification type, capped per-type by the {@link RetryPolicyResolver}. */
    private Instant nextAttemptAt(String type, int attempts) {
        RetryPolicy policy = retryPolicyResolver.forType(type);
        // Capping the shift at 16 keeps the factor at no more than 65536. For example, with a base
        // of 30s, attempts 0 gives 30s and attempts 3 gives 240s.
        long factor = 1L << Math.min(attempts, 16);
        // The policy's maxBackoffSeconds caps the delay whatever the attempt count.
        long delay = Math.min(policy.maxBackoffSeconds(), policy.baseBackoffSeconds() * factor);
        return clock.instant().plusSeconds(delay);
    }
}
