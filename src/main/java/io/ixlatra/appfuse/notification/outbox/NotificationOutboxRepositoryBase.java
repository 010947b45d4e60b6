package io.ixlatra.appfuse.notification.outbox;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base repository for notification outbox entities. Carries the persistence
 * queries the dispatcher uses: the atomic {@link #claim} UPDATE and the
 * {@link #findDueForDispatch} SELECT.
 *
 * <p>Entity is specified generically; concrete single-tenant or multi-tenant
 * extensions are derived from the {@code @Entity}.
 */
@NoRepositoryBean
public interface NotificationOutboxRepositoryBase<T extends NotificationOutboxBase> extends JpaRepository<T, UUID> {

    /** Looks up a row by its dedupe key. */
    Optional<T> findByDedupeKey(String dedupeKey);

    /**
     * Dispatch candidates within the given statuses that are due now: rows with
     * {@code FAILED} pick up retries after backoff, and {@code SENDING} rows pick
     * up reclaim of crashed workers whose claim expired. Ordered by next attempt
     * time so nothing starves. Excludes {@code SENT} and {@code DEAD} by the
     * caller-supplied status set.
     */
    @Query("select o from #{#entityName} o "
            + "where o.status in :statuses "
            + "and o.nextAttemptAt <= :now "
            + "order by o.nextAttemptAt asc")
    List<T> findDueForDispatch(@Param("statuses") Collection<OutboxStatus> statuses,
                               @Param("now") Instant now,
                               Pageable pageable);

    /**
     * Atomically takes ownership of one row and pushes its visibility forward by
     * the claim timeout. Matches only statuses not yet owned by a live worker
     * that are due now ({@code PENDING}, {@code FAILED} after backoff, or {@code SENDING} whose
     * previous claim expired). Returns 1 if this caller won, 0 if another worker
     * claimed it first or the row is no longer due.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update #{#entityName} o "
            + "set o.status = io.ixlatra.appfuse.notification.outbox.OutboxStatus.SENDING, "
            + "o.nextAttemptAt = :reclaimAt, "
            + "o.lastModifiedDate = :now "
            + "where o.id = :id "
            + "and o.nextAttemptAt <= :now "
            + "and o.status in (io.ixlatra.appfuse.notification.outbox.OutboxStatus.PENDING, io.ixlatra.appfuse.notification.outbox.OutboxStatus.FAILED, io.ixlatra.appfuse.notification.outbox.OutboxStatus.SENDING)")
    int claim(@Param("id") UUID id, @Param("now") Instant now, @Param("reclaimAt") Instant reclaimAt);
}
