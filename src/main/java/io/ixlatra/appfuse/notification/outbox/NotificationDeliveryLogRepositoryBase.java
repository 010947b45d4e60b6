package io.ixlatra.appfuse.notification.outbox;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base repository for notification delivery-attempt logs.
 *
 * <p>Entity is specified generically; concrete single-tenant or multi-tenant
 * extensions are derived from the {@code @Entity}.
 */
@NoRepositoryBean
public interface NotificationDeliveryLogRepositoryBase<T extends NotificationDeliveryLogBase>
        extends JpaRepository<T, UUID> {

    /**
     * All attempts for one outbox row, oldest first; an empty list when none were recorded.
     */
    List<T> findByOutboxIdOrderByAttemptNoAsc(UUID outboxId);
}
