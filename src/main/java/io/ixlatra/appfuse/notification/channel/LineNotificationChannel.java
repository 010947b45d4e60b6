/*
 * Pushes an outbound message's body to a LINE user id through a LineDelivery and reports the
 * outcome as a DeliveryResult. The recipient address serves as the LINE user id, and a null or
 * blank address fails without any push. Any exception from the push is logged and folded into a
 * failed result, and the subject is never sent.
 */
package io.ixlatra.appfuse.notification.channel;

import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.DeliveryResult;
import io.ixlatra.appfuse.notification.NotificationChannel;
import io.ixlatra.appfuse.notification.OutboundMessage;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * LINE {@link NotificationChannel}: delivers the message body as a push message
 * through {@link LineDelivery}. Failures are captured into a
 * {@link DeliveryResult}, never thrown.
 */
@Slf4j
public class LineNotificationChannel implements NotificationChannel {

    private final LineDelivery lineDelivery;

    public LineNotificationChannel(LineDelivery lineDelivery) {
        this.lineDelivery = Objects.requireNonNull(lineDelivery, "lineDelivery is required");
    }

    @Override
    public ChannelType type() {
        return ChannelType.LINE;
    }

    @Override
    public DeliveryResult send(OutboundMessage message) {
        String to = message.recipientAddress();
        if (to == null || to.isBlank()) {
            return DeliveryResult.failed("LINE recipient userId is missing");
        }
        try {
            lineDelivery.push(to, message.body());
            return DeliveryResult.ok();
        } catch (Exception e) {
            log.warn("LINE notification delivery failed (type={}, to={}): {}",
                    message.type(), to, e.getMessage());
            // The failure text is the simple class name, a colon and the message, which reads
            // "null" when the exception has none.
            return DeliveryResult.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
