package io.ixlatra.appfuse.notification.template;

import io.ixlatra.appfuse.notification.ChannelType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base repository for {@link NotificationTemplateBase}. {@code @NoRepositoryBean}
 * prevents Spring Data from trying to instantiate this interface directly.
 */
@NoRepositoryBean
public interface NotificationTemplateRepositoryBase<T extends NotificationTemplateBase>
        extends JpaRepository<T, UUID> {

    /**
     * The locale is matched literally, so "*" finds only wildcard rows. At most one enabled row
     * may match, or Spring Data throws IncorrectResultSizeDataAccessException.
     */
    Optional<T> findByTypeAndChannelAndLocaleAndEnabledTrue(String type, ChannelType channel, String locale);
}
