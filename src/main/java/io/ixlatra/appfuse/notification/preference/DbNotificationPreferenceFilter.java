/*
 * Decides whether a notification type may go to a recipient on a channel by reading that user's
 * stored preference row; a missing row counts as enabled.
 */
package io.ixlatra.appfuse.notification.preference;

import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.NotificationPreferenceFilter;
import io.ixlatra.appfuse.notification.Recipient;

import java.util.Objects;

public class DbNotificationPreferenceFilter<T extends NotificationPreferenceBase>
        implements NotificationPreferenceFilter {

    private final NotificationPreferenceRepositoryBase<T> repository;

    public DbNotificationPreferenceFilter(NotificationPreferenceRepositoryBase<T> repository) {
        this.repository = Objects.requireNonNull(repository, "repository is required");
    }

    @Override
    public boolean isEnabled(String type, Recipient recipient, ChannelType channel, String tenantId) {
        String userId = recipient != null ? recipient.userId() : null;
        // A null recipient or one without a user id has no preference rows, so delivery stays
        // allowed. The tenant id plays no part in the lookup.
        if (userId == null) return true;
        return repository.findByUserIdAndTypeAndChannel(userId, type, channel)
                .map(NotificationPreferenceBase::isEnabled)
                .orElse(true); // default: enabled
    }
}
