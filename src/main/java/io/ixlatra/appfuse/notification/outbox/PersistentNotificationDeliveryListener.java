package io.ixlatra.appfuse.notification.outbox;

import io.ixlatra.appfuse.notification.DeliveryResult;

import java.util.Objects;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * A {@link NotificationDeliveryListener} that records every delivery attempt
 * via a {@link NotificationDeliveryLogRepositoryBase}.
 *
 * <p>Each attempt is saved as a new entry created by the supplied factory,
 * giving an append-only history of delivery attempts.</p>
 *
 * @see NotificationDeliveryLogRepositoryBase
 * @see NotificationDeliveryListener
 */
@Slf4j
public class PersistentNotificationDeliveryListener<T extends NotificationDeliveryLogBase>
        implements NotificationDeliveryListener {

    private final NotificationDeliveryLogRepositoryBase<T> repository;
    private final Supplier<T> entryFactory;

    public PersistentNotificationDeliveryListener(NotificationDeliveryLogRepositoryBase<T> repository,
                                                   Supplier<T> entryFactory) {
        // Both collaborators are checked here so a missing one fails at wiring time rather than on
        // the first delivery attempt.
        this.repository = Objects.requireNonNull(repository, "repository is required");
        this.entryFactory = Objects.requireNonNull(entryFactory, "entryFactory is required");
    }

    @Override
    public void onAttempt(OutboxView outbox, int attemptNo, DeliveryResult result) {
        // A fresh entry per call makes each attempt its own row, so repeated attempts for one
        // outbox never update an earlier record.
        T entry = entryFactory.get();
        entry.setOutboxId(outbox.getId());
        entry.setType(outbox.getType());
        entry.setChannel(outbox.getChannel());
        entry.setRecipientAddress(outbox.getRecipientAddress());
        entry.setAttemptNo(attemptNo);
        entry.setSuccess(result.delivered());
        entry.setDetail(result.detail());
        // Failures from save are not caught here and reach whoever reported the attempt.
        repository.save(entry);
    }
}
