package io.ixlatra.appfuse.notification;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;

/**
 * One notification send request: an event {@code type}, a template {@code model}, and how to route it.
 *
 * <p>Null or empty {@code channels} means "use the configured default channels". Null or empty
 * {@code recipients} means "resolve via the supplied {@link RecipientResolver}". {@code deepLink} overrides the
 * {@link NotificationDeepLinkProvider}. {@code dedupeKey} makes the send once-per-recipient-per-channel.
 * {@code localeName} is used for recipients without their own locale. {@code ccRecipients} are optional
 * additional EMAIL-only CC recipients; they are ignored for non-EMAIL channels.
 */
@Builder
public record NotificationRequest(
        String type,
        Map<String, Object> model,
        List<Recipient> recipients,
        List<Recipient> ccRecipients,
        Set<ChannelType> channels,
        String deepLink,
        String dedupeKey,
        String localeName) {

    /**
     * Form for callers that send no CC; ccRecipients becomes an empty immutable list. The record
     * validates nothing itself: NotificationService.notify enforces the required fields and length
     * limits.
     */
    public NotificationRequest(
            String type,
            Map<String, Object> model,
            List<Recipient> recipients,
            Set<ChannelType> channels,
            String deepLink,
            String dedupeKey,
            String localeName) {
        this(type, model, recipients, List.of(), channels, deepLink, dedupeKey, localeName);
    }
}
