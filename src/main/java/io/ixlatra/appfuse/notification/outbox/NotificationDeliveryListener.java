package io.ixlatra.appfuse.notification.outbox;

import io.ixlatra.appfuse.notification.DeliveryResult;

/**
 * Observes every delivery attempt after it is recorded. Invocations are
 * wrapped so a listener failure never breaks delivery bookkeeping.
 */
public interface NotificationDeliveryListener {

    /**
     * Called after the outcome is saved; attemptNo starts at 1 for the first attempt.
     */
    void onAttempt(OutboxView message, int attemptNo, DeliveryResult result);
}
