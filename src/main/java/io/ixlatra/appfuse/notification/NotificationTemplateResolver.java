package io.ixlatra.appfuse.notification;

import java.util.Locale;
import java.util.Map;

/** Resolves and renders a notification template for one channel into a subject and body. */
public interface NotificationTemplateResolver {

    /**
     * Renders the template for {@code type} on {@code channel} under {@code locale}, binding
     * {@code model} (which includes the {@code deepLink} entry when one applies). {@code locale} may be null.
     */
    RenderedTemplate render(String type, ChannelType channel, Locale locale, Map<String, Object> model);
}
