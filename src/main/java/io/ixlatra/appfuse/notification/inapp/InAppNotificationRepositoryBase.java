package io.ixlatra.appfuse.notification.inapp;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Companion repository to {@link InAppNotificationBase}. Marked
 * {@link NoRepositoryBean} so that Spring Data only creates repositories for the
 * consuming project's concrete sub-interfaces.
 */
@NoRepositoryBean
public interface InAppNotificationRepositoryBase<T extends InAppNotificationBase> extends JpaRepository<T, UUID> {

    /** Paged listing of a single user's notifications, newest first. */
    Page<T> findByUserIdOrderByCreatedDateDesc(String userId, Pageable pageable);

    /** Count of a user's unread notifications. */
    long countByUserIdAndReadFalse(String userId);

    /** Fetches a notification only if it belongs to the given user. */
    Optional<T> findByIdAndUserId(UUID id, String userId);

    /** All unread notifications for a user. */
    List<T> findByUserIdAndReadFalse(String userId);
}
