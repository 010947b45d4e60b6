package io.ixlatra.appfuse.notification.preference;

import io.ixlatra.appfuse.notification.ChannelType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base repository for {@link NotificationPreferenceBase}. {@code @NoRepositoryBean}
 * prevents Spring Data from trying to instantiate this interface directly.
 */
@NoRepositoryBean
public interface NotificationPreferenceRepositoryBase<T extends NotificationPreferenceBase>
        extends JpaRepository<T, UUID> {

    /**
     * Optional return means at most one row per (userId, type, channel); duplicates make Spring
     * Data throw IncorrectResultSizeDataAccessException.
     */
    Optional<T> findByUserIdAndTypeAndChannel(String userId, String type, ChannelType channel);
}
