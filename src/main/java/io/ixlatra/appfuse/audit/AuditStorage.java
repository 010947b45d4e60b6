/*
 * Contract for storing snapshot batches and querying them by principal, time and type.
 */
package io.ixlatra.appfuse.audit;

import java.time.Instant;
import java.util.List;

public interface AuditStorage {
  void writeBatch(List<AuditEventSnapshot> events);

  List<AuditEventSnapshot> find(String principal, Instant after, String type);
}
