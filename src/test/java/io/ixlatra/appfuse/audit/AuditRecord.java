/*
 * Concrete JPA entity over the shared audit record base, used by the JPA test.
 */
package io.ixlatra.appfuse.audit;

import jakarta.persistence.Entity;

@Entity
public class AuditRecord extends AuditEventRecordBase {
}
