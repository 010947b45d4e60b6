package io.ixlatra.appfuse.notification.outbox;

import io.ixlatra.appfuse.notification.ChannelType;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Read-shaped view shared by concrete outbox entities for dispatch, listeners, and dashboards.
 * Jakarta persistence mappings stay in {@link NotificationOutboxBase} / clients.
 */
public interface OutboxView {

    UUID getId();

    String getType();

    ChannelType getChannel();

    String getRecipientUserId();

    String getRecipientAddress();

    /**
     * CC recipient addresses. Defaults to empty for projections/mocks;
     * persistent entities override it with their stored list.
     */
    default List<String> getCcRecipientAddresses() {
        // Persistent outbox rows return the list decoded from their stored JSON instead.
        return List.of();
    }

    String getSubject();

    String getBody();

    String getDeepLink();

    String getDedupeKey();

    OutboxStatus getStatus();

    /**
     * Incremented by each failed attempt and reset to 0 by requeue.
     */
    int getAttempts();

    int getMaxAttempts();

    String getLastError();

    /**
     * The dispatch due time; while the row is SENDING it holds the claim expiry.
     */
    Instant getNextAttemptAt();

    /**
     * Delivery deadline, or {@code null} for none. Defaults to {@code null} for
     * projections/mocks; persistent entities override with their stored deadline.
     */
    default Instant getDeliveryExpiresAt() {
        // Null means no deadline, and the dispatcher only suppresses a row when a deadline is set.
        return null;
    }

    Instant getCreatedDate();

    Instant getLastModifiedDate();

    Instant getSentAt();
}
