package io.ixlatra.appfuse.audit;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.query.Param;

/**
 * Query base for a JPA persistence unit that contains its audit event entity.
 * A consumer maps {@link AuditEventRecordBase} explicitly and supplies the storage mapping.
 *
 * @param <T> the concrete audit event entity
 */
@NoRepositoryBean
public interface AuditEventJpaRepositoryBase<T extends AuditEventRecordBase> extends JpaRepository<T, UUID> {

	/**
	 * Returns events matching the optional filters, ordered by event time.
	 *
	 * @param principal exact principal, or null for no principal filter
	 * @param after exclusive timestamp, or null for no lower bound
	 * @param type exact event type, or null for no filter
	 * @return ordered unlimited monitoring results
	 */
	@Query("""
			SELECT a FROM #{#entityName} a
			WHERE (:principal IS NULL OR a.principal = :principal)
			  AND (cast(:after as Instant) IS NULL OR a.eventAt > :after)
			  AND (:type IS NULL OR a.type = :type)
			ORDER BY a.eventAt
			""")
	List<T> search(
			@Param("principal") String principal,
			@Param("after") Instant after,
			@Param("type") String type);
}
