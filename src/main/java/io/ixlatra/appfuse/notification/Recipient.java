package io.ixlatra.appfuse.notification;

import java.util.Locale;

import lombok.Builder;

/**
 * Delivery targets resolved for one logical notification.  A single referenced
 * user can expose several addresses; only the address matching the channel being
 * delivered is consumed.
 */
@Builder
public record Recipient(
        String userId,
        String email,
        String phone,
        String lineUserId,
        Locale locale) {

    /**
     * Only email is set, so addressFor returns null for every channel except EMAIL.
     */
    public static Recipient ofEmail(String email) {
        return Recipient.builder().email(email).build();
    }

    /**
     * The switch has no default and covers every ChannelType, so a new constant fails compilation
     * here until it is mapped.
     */
    public String addressFor(ChannelType channel) {
        return switch (channel) {
            case EMAIL -> email;
            case SMS -> phone;
            case LINE -> lineUserId;
            case IN_APP -> userId;
        };
    }
}
