package io.ixlatra.appfuse.notification;

import java.util.List;

/**
 * A fully-built per-recipient, per-channel notification handed to a {@link NotificationChannel}.
 * {@code recipientAddress} is the channel-native address (e-mail, phone, …).
 * {@code ccRecipientAddresses} is never null. {@code deepLink} is the resolved click-through URL,
 * null/blank = no link.
 */
public record OutboundMessage(
        String type,
        String recipientUserId,
        String recipientAddress,
        List<String> ccRecipientAddresses,
        String subject,
        String body,
        String deepLink,
        String tenantId,
        String deliveryId) {

    /**
     * Turns null into an empty list and copies the rest immutably, so later changes to the
     * caller's list do not show through. List.copyOf throws on null elements.
     */
    public OutboundMessage {
        ccRecipientAddresses = ccRecipientAddresses == null ? List.of() : List.copyOf(ccRecipientAddresses);
    }

    /**
     * deliveryId is null in this form.
     */
    public OutboundMessage(
            String type,
            String recipientUserId,
            String recipientAddress,
            List<String> ccRecipientAddresses,
            String subject,
            String body,
            String deepLink,
            String tenantId) {
        this(type, recipientUserId, recipientAddress, ccRecipientAddresses, subject, body, deepLink, tenantId, null);
    }

    /** Constructor without CC recipients. */
    public OutboundMessage(
            String type,
            String recipientUserId,
            String recipientAddress,
            String subject,
            String body,
            String deepLink,
            String tenantId) {
        // deliveryId is also null.
        this(type, recipientUserId, recipientAddress, List.of(), subject, body, deepLink, tenantId, null);
    }
}
