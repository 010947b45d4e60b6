/*
 * Spring Data repository for AuditRecord, built by hand in the JPA test.
 */
package io.ixlatra.appfuse.audit;

public interface AuditRecordRepository extends AuditEventJpaRepositoryBase<AuditRecord> {
}
