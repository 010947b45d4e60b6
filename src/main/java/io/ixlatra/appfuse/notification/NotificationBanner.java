package io.ixlatra.appfuse.notification;

import java.util.Locale;

/**
 * Supplies a channel-/locale-specific notice prepended to a notification's body
 * (see {@link BannerNotificationTemplateResolver}).
 *
 * <p>It is a {@link FunctionalInterface}, so it can be written as a lambda:
 * {@code NotificationBanner b = (channel, locale) -> "[staging] ..."}.
 */
@FunctionalInterface
public interface NotificationBanner {

    /**
     * @return the text to prepend for this channel/locale, or {@code null}/blank for no banner
     */
    String bannerFor(ChannelType channel, Locale locale);
}
