package io.ixlatra.appfuse.notification;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Decorator that prepends a channel-/locale-specific notice (a <b>banner</b>) supplied by a
 * {@link NotificationBanner} to a notification's body. A null/blank banner leaves the rendered template unchanged.
 */
public class BannerNotificationTemplateResolver implements NotificationTemplateResolver {

    private final NotificationTemplateResolver delegate;
    private final NotificationBanner banner;

    public BannerNotificationTemplateResolver(NotificationTemplateResolver delegate, NotificationBanner banner) {
        this.delegate = java.util.Objects.requireNonNull(delegate, "delegate is required");
        this.banner = java.util.Objects.requireNonNull(banner, "banner is required");
    }

    @Override
    public RenderedTemplate render(String type, ChannelType channel, Locale locale, Map<String, Object> model) {
        // The delegate renders first. The banner changes only the body, so the subject passes
        // through.
        RenderedTemplate rendered = delegate.render(type, channel, locale, model);
        String bannerContent = banner.bannerFor(channel, locale);
        // A null or blank banner returns the delegate's result as is.
        if (bannerContent == null || bannerContent.isBlank()) {
            return rendered;
        }
        // Banner and body are joined with no separator, so any spacing or line break must be part
        // of the banner text.
        return new RenderedTemplate(rendered.subject(), bannerContent + rendered.body());
    }
}
