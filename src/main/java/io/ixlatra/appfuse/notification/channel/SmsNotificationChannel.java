package io.ixlatra.appfuse.notification.channel;

import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.DeliveryResult;
import io.ixlatra.appfuse.notification.NotificationChannel;
import io.ixlatra.appfuse.notification.OutboundMessage;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * SMS {@link NotificationChannel}: delivers a plain-text message through
 * {@link SmsDelivery}. SMS carries no subject, so any resolved subject is
 * dropped. Failures are captured into a {@link DeliveryResult}, never thrown.
 */
@Slf4j
public class SmsNotificationChannel implements NotificationChannel {

    private final SmsDelivery smsDelivery;

    public SmsNotificationChannel(SmsDelivery smsDelivery) {
        this.smsDelivery = Objects.requireNonNull(smsDelivery, "smsDelivery is required");
    }

    @Override
    public ChannelType type() {
        return ChannelType.SMS;
    }

    @Override
    public DeliveryResult send(OutboundMessage message) {
        // Here the recipient address is the phone number. A null or blank value fails before
        // smsDelivery is called.
        String to = message.recipientAddress();
        if (to == null || to.isBlank()) {
            return DeliveryResult.failed("SMS recipient phone is missing");
        }
        try {
            // The body is passed unchanged; no length check or splitting happens here.
            smsDelivery.send(to, message.body());
            return DeliveryResult.ok();
        } catch (Exception e) {
            log.warn("SMS notification delivery failed (type={}, to={}): {}",
                    message.type(), to, e.getMessage());
            // Any exception becomes a failed result prefixed with its simple class name.
            return DeliveryResult.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
