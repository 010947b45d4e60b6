package io.ixlatra.appfuse.notification;

/**
 * Strategy for delivering a finished {@link OutboundMessage} over one {@link ChannelType}.
 */
public interface NotificationChannel {

    /**
     * The channel this implementation delivers over.
     */
    ChannelType type();

    /**
     * Reports the outcome as delivered, failed or suppressed.
     */
    DeliveryResult send(OutboundMessage message);
}
