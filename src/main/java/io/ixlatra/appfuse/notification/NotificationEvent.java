package io.ixlatra.appfuse.notification;

import org.springframework.context.ApplicationEvent;

/**
 * Application event carrying a fully-built {@link NotificationRequest}; handled after the publisher's
 * transaction commits by {@link NotificationEventListener}, which hands the request to
 * {@link NotificationService}.
 */
public class NotificationEvent extends ApplicationEvent {

    /**
     * The request is also the event source. The field is transient because ApplicationEvent is
     * Serializable and the request need not be.
     */
    private final transient NotificationRequest request;

    public NotificationEvent(NotificationRequest request) {
        super(request);
        this.request = request;
    }

    public NotificationRequest getRequest() {
        return request;
    }
}
