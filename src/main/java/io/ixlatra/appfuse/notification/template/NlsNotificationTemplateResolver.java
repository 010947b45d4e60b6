/*
 * Builds a notification's subject and body from message-source entries keyed by type and channel,
 * resolved for the recipient's locale (or the JVM default), then fills model values into
 * placeholders. When a key is missing, a generated default takes its place: the type itself as the
 * subject, and a fixed HTML body that carries a link only when the model holds a deepLink value.
 */
package io.ixlatra.appfuse.notification.template;

import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.NotificationTemplateResolver;
import io.ixlatra.appfuse.notification.RenderedTemplate;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

/**
 * NLS-based template resolver that uses Spring's MessageSource to look up
 * notification templates by key with locale-aware fallback.
 *
 * <p>Template keys follow the pattern:
 * {@code notification.{type}.{channel}.subject} and
 * {@code notification.{type}.{channel}.body}</p>
 *
 * <p>If no matching message key is found, returns a default template
 * with the type as subject and a generic body.</p>
 */
@Slf4j
public class NlsNotificationTemplateResolver implements NotificationTemplateResolver {

    private final MessageSource messageSource;

    public NlsNotificationTemplateResolver(MessageSource messageSource) {
        this.messageSource = Objects.requireNonNull(messageSource, "messageSource is required");
    }

    @Override
    public RenderedTemplate render(String type, ChannelType channel, Locale locale, Map<String, Object> model) {
        Locale loc = locale != null ? locale : Locale.getDefault();
        Map<String, Object> safeModel = model != null ? model : Map.of();

        // Channel names are lowercased with Locale.ROOT so the key does not change with the
        // default locale; for example, type "order" gives keys starting "notification.order."
        // followed by the lowercased channel name.
        String base = "notification." + type + "." + channel.name().toLowerCase(Locale.ROOT);
        String subjectTemplate = resolveOrDefault(base + ".subject", loc, () -> defaultSubject(type));
        // The suppliers run only on a missing key, so the default subject's warning is logged only
        // when the subject key is absent.
        String bodyTemplate    = resolveOrDefault(base + ".body", loc, () -> defaultBody(safeModel));

        return new RenderedTemplate(
                TemplateInterpolation.interpolate(subjectTemplate, safeModel),
                TemplateInterpolation.interpolate(bodyTemplate, safeModel));
    }

    private String resolveOrDefault(String key, Locale loc, Supplier<String> fallback) {
        try {
            // No message arguments are passed here; model values are substituted afterwards by
            // interpolation in render.
            return messageSource.getMessage(key, null, loc);
        } catch (NoSuchMessageException e) {
            return fallback.get();
        }
    }

    private String defaultSubject(String type) {
        log.warn("No notification subject template for type '{}', using default", type);
        return type;
    }

    private String defaultBody(Map<String, Object> model) {
        Object deepLink = model.get("deepLink");
        if (deepLink != null) {
            // The default body holds a ${deepLink} placeholder, not the value itself, so the link
            // is filled in by the interpolation step in render.
            return "<p>您有一則通知，請點擊以下連結：</p>"
                    + "<p><a href=\"${deepLink}\">前往</a></p>";
        }
        return "<p>您有一則通知。</p>";
    }
}
