package io.ixlatra.appfuse.notification;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Handles {@link NotificationEvent} <b>after the publisher's transaction commits</b>
 * ({@link TransactionPhase#AFTER_COMMIT}), or immediately when no transaction is active, and enqueues the
 * request via {@link NotificationService#notify} inside a new {@code REQUIRES_NEW} transaction.
 * Enqueue failures are logged at ERROR and swallowed.
 */
@Slf4j
public class NotificationEventListener {

    private final NotificationService notificationService;

    public NotificationEventListener(NotificationService notificationService) {
        this.notificationService = Objects.requireNonNull(notificationService, "notificationService is required");
    }

    /**
     * fallbackExecution runs the handler immediately when no transaction is active; otherwise such
     * events would be dropped. REQUIRES_NEW gives the enqueue its own transaction, because the
     * publisher's transaction has already committed.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onNotification(NotificationEvent event) {
        try {
            notificationService.notify(event.getRequest());
        } catch (Exception e) {
            log.error("[AUDIT] Failed to enqueue notification (type={}): {}",
                    event.getRequest() != null ? event.getRequest().type() : null, e.getMessage(), e);
        }
    }
}
