package io.ixlatra.appfuse.notification.channel;

/**
 * LINE push delivery SPI. {@code to} is the recipient's LINE user id.
 */
public interface LineDelivery {

    /**
     * Report failure by throwing. LineNotificationChannel turns any exception into a failed
     * result.
     */
    void push(String to, String body);
}
