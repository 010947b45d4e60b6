package io.ixlatra.appfuse.notification;

/**
 * Per-user opt-out hook. Return {@code false} to suppress one recipient on one channel for one
 * notification type.
 */
public interface NotificationPreferenceFilter {

    /**
     * tenantId is null when no tenant is set. Also consulted for each CC recipient on EMAIL.
     */
    boolean isEnabled(String type, Recipient recipient, ChannelType channel, String tenantId);
}
