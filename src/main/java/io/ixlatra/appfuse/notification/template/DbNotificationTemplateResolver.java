/*
 * Renders a notification from a database template row chosen by type, channel and locale, and
 * hands off to another resolver when no enabled row matches. render turns the locale into a
 * language tag, lookup tries that tag and then the wildcard row, and the found row's subject and
 * body each go through placeholder interpolation with the model.
 */
package io.ixlatra.appfuse.notification.template;

import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.NotificationTemplateResolver;
import io.ixlatra.appfuse.notification.RenderedTemplate;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * DB-backed template resolver. Looks up templates by (type, channel, locale);
 * locale fallback order:
 *   1. exact locale (e.g. "zh-TW")
 *   2. wildcard "*" (single template advertised for all locales)
 *   3. delegate to fallback resolver
 *
 * <p>Subject and body are interpolated against the supplied model using
 * {@code ${var}} placeholders.</p>
 */
public class DbNotificationTemplateResolver<T extends NotificationTemplateBase>
        implements NotificationTemplateResolver {

    private final NotificationTemplateRepositoryBase<T> repository;
    private final NotificationTemplateResolver fallback;

    public DbNotificationTemplateResolver(NotificationTemplateRepositoryBase<T> repository,
                                           NotificationTemplateResolver fallback) {
        this.repository = Objects.requireNonNull(repository, "repository is required");
        this.fallback   = Objects.requireNonNull(fallback, "fallback is required");
    }

    @Override
    public RenderedTemplate render(String type, ChannelType channel, Locale locale, Map<String, Object> model) {
        Map<String, Object> safeModel = model != null ? model : Map.of();
        // A null locale skips the exact-tag query and goes straight to the wildcard row; for
        // example, Locale.TAIWAN gives the tag "zh-TW".
        String tag = locale != null ? locale.toLanguageTag() : null;

        // The fallback runs only when neither query finds an enabled row, and it gets the original
        // locale rather than the tag, plus the non-null model.
        return lookup(type, channel, tag)
                .map(tpl -> new RenderedTemplate(
                        TemplateInterpolation.interpolate(tpl.getSubject(), safeModel),
                        TemplateInterpolation.interpolate(tpl.getBody(), safeModel)))
                .orElseGet(() -> fallback.render(type, channel, locale, safeModel));
    }

    private Optional<T> lookup(String type, ChannelType channel, String tag) {
        if (tag != null) {
            // Only enabled rows match, so a disabled exact-locale row is passed over and the
            // wildcard row is used.
            Optional<T> r = repository.findByTypeAndChannelAndLocaleAndEnabledTrue(type, channel, tag);
            if (r.isPresent()) return r;
        }
        return repository.findByTypeAndChannelAndLocaleAndEnabledTrue(
                type, channel, NotificationTemplateBase.ANY_LOCALE);
    }
}
