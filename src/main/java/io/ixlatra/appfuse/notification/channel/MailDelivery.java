package io.ixlatra.appfuse.notification.channel;

/**
 * Mail delivery SPI used by {@link EmailNotificationChannel}.
 */
public interface MailDelivery {

    /**
     * The default envelope send falls back to this method, so deliveryId is dropped there.
     */
    void send(String to, String subject, String htmlBody);

    /**
     * Sends a message whose primary and CC recipients were already validated.
     * Implementations must either honor every CC recipient or reject the whole
     * delivery; this default rejects any message with CC recipients.
     */
    default void send(EmailEnvelope envelope) {
        // Throwing rather than ignoring CC keeps CC recipients from being silently dropped.
        if (!envelope.cc().isEmpty()) {
            throw new UnsupportedOperationException("MailDelivery does not support CC recipients");
        }
        send(envelope.to(), envelope.subject(), envelope.htmlBody());
    }
}
