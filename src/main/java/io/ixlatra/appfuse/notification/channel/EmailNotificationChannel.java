/*
 * Sends an outbound message as one HTML mail through a MailDelivery and turns every outcome into a
 * DeliveryResult instead of an exception. A missing or blank recipient address fails before any
 * call is made. Otherwise the CC list, subject, body and delivery id go into an EmailEnvelope,
 * whose constructor may itself throw on a bad address.
 */
package io.ixlatra.appfuse.notification.channel;

import io.ixlatra.appfuse.mail.MailBlockedException;
import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.DeliveryResult;
import io.ixlatra.appfuse.notification.NotificationChannel;
import io.ixlatra.appfuse.notification.OutboundMessage;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Email {@link NotificationChannel}: delivers an {@link OutboundMessage} as an
 * HTML mail through {@link MailDelivery}. Failures are captured into a
 * {@link DeliveryResult}; nothing is thrown.
 */
@Slf4j
public class EmailNotificationChannel implements NotificationChannel {

    private final MailDelivery mailDelivery;

    public EmailNotificationChannel(MailDelivery mailDelivery) {
        this.mailDelivery = Objects.requireNonNull(mailDelivery, "mailDelivery is required");
    }

    @Override
    public ChannelType type() {
        return ChannelType.EMAIL;
    }

    @Override
    public DeliveryResult send(OutboundMessage message) {
        String to = message.recipientAddress();
        if (to == null || to.isBlank()) {
            return DeliveryResult.failed("Recipient email is missing");
        }
        try {
            // Envelope construction sits inside the try, so address validation errors also become
            // failed results. For example, a CC entry of only spaces yields
            // "IllegalArgumentException: cc address must not be blank".
            mailDelivery.send(new EmailEnvelope(
                    to, message.ccRecipientAddresses(), message.subject(), message.body(),
                    message.deliveryId()));
            return DeliveryResult.ok();
        } catch (MailBlockedException e) {
            // Blocked by the mail firewall: reported as suppressed rather than failed.
            log.warn("Email notification suppressed by mail firewall (type={}, to={}): {}",
                    message.type(), to, e.getMessage());
            return DeliveryResult.suppressed(e.getMessage());
        } catch (Exception e) {
            log.warn("Email notification delivery failed (type={}, to={}): {}",
                    message.type(), to, e.getMessage());
            // The failure text keeps the exception's simple class name ahead of its message.
            return DeliveryResult.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
