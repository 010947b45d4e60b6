package io.ixlatra.appfuse.notification;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Decorator that prepends an environment tag (e.g. {@code "[staging] "}) to every non-blank notification
 * subject. A null/blank env tag is a no-op pass-through.
 */
public class EnvSubjectPrefixNotificationTemplateResolver implements NotificationTemplateResolver {

    private final NotificationTemplateResolver delegate;
    private final String env;

    public EnvSubjectPrefixNotificationTemplateResolver(NotificationTemplateResolver delegate, String env) {
        this.delegate = java.util.Objects.requireNonNull(delegate, "delegate is required");
        // env may be null, which makes render a pass-through.
        this.env = env;
    }

    @Override
    public RenderedTemplate render(String type, ChannelType channel, Locale locale, Map<String, Object> model) {
        RenderedTemplate rendered = delegate.render(type, channel, locale, model);
        // A null result, a null or blank subject, or a blank env leaves the result unchanged, so
        // no bare tag is ever produced.
        if (env == null || env.isBlank() || rendered == null || rendered.subject() == null || rendered.subject().isBlank()) {
            return rendered;
        }
        // Example: env "staging" and subject "Invoice due" give "[staging] Invoice due". The body
        // is untouched.
        return new RenderedTemplate("[" + env + "] " + rendered.subject(), rendered.body());
    }
}
