package io.ixlatra.appfuse.notification.channel;

/**
 * SMS delivery SPI used by {@link SmsNotificationChannel}.
 */
public interface SmsDelivery {

    /**
     * Report failure by throwing. SmsNotificationChannel turns any exception into a failed result.
     */
    void send(String to, String body);
}
