package io.ixlatra.appfuse.notification.outbox;

/**
 * Only PENDING, FAILED and SENDING can be claimed. SENT, DEAD and SUPPRESSED leave dispatch until
 * a requeue.
 */
public enum OutboxStatus {
    /** Accepted and waiting for first delivery, or re-armed by {@code requeue}. */
    PENDING,
    /** Claimed by one dispatcher worker for external delivery; recoverable after timeout. */
    SENDING,
    /** Delivered. Terminal - only {@code requeue} (a deliberate operator re-delivery) moves it again. */
    SENT,
    /** A delivery attempt failed; retried after backoff. */
    FAILED,
    /** Retries exhausted - resting in the dead-letter store until an operator requeues it. */
    DEAD,
    /** Dropped without delivery, because the deadline expired or the channel suppressed it. */
    SUPPRESSED
}
