/*
 * Read-only view of the audit writer's state: flags, a state name, queue depth, whether a batch is
 * in flight, and named counters.
 */
package io.ixlatra.appfuse.audit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record AuditStatus(
    boolean enabled,
    boolean accepting,
    String state,
    int queued,
    boolean inFlight,
    boolean quarantined,
    Map<String, Long> counters) {
  public AuditStatus {
    // Copies the counters into an insertion-ordered map, so later changes by the caller do not
    // show; null counters throws.
    counters = Collections.unmodifiableMap(new LinkedHashMap<>(counters));
  }
}
