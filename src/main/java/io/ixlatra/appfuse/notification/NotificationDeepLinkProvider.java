package io.ixlatra.appfuse.notification;

import java.util.Map;

/**
 * Supplies a deep link for a notification when the request does not pin one explicitly.
 *
 * <p>The link is passed to the template as the {@code deepLink} model entry.
 */
public interface NotificationDeepLinkProvider {

    /**
     * @return the URL the user should land on, or {@code null} for none
     */
    String deepLinkFor(String type, Recipient recipient, Map<String, Object> model);
}
