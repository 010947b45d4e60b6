/*
 * Validated tuning values for audit writing: queue and batch sizes, the payload cap and three
 * positive durations. The compact constructor rejects bad combinations, so any instance can be
 * used without further checks.
 */
package io.ixlatra.appfuse.audit;

import java.time.Duration;
import java.util.Objects;

public record AuditWriteSettings(
    boolean enabled,
    int queueCapacity,
    int batchSize,
    Duration flushInterval,
    int maxPayloadBytes,
    Duration statementTimeout,
    Duration shutdownWait) {
  public AuditWriteSettings {
    // A batch larger than the queue could never fill, so batchSize must fit inside queueCapacity.
    if (queueCapacity <= 0
        || batchSize <= 0
        || batchSize > queueCapacity
        || maxPayloadBytes <= 0) {
      throw new IllegalArgumentException("Invalid audit capacity settings");
    }
    positive(flushInterval);
    positive(statementTimeout);
    positive(shutdownWait);
    // Rounds up to whole seconds, the unit of JDBC query timeouts: 2.5 s gives 2 + 1 = 3, while
    // exactly 3 s stays 3.
    long timeoutSeconds =
        statementTimeout.toSeconds() + (statementTimeout.getNano() == 0 ? 0 : 1);
    if (timeoutSeconds > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Audit statement timeout is too large");
    }
  }

  private static void positive(Duration duration) {
    Objects.requireNonNull(duration, "Audit duration is required");
    if (duration.isNegative() || duration.isZero()) {
      throw new IllegalArgumentException("Audit duration must be positive");
    }
    // Called only for its check: toNanos throws ArithmeticException when the duration is too large
    // for a long count of nanoseconds.
    duration.toNanos();
  }

  public static AuditWriteSettings defaults() {
    return new AuditWriteSettings(
        true,
        1000,
        100,
        Duration.ofSeconds(1),
        64 * 1024,
        Duration.ofSeconds(3),
        Duration.ofSeconds(5));
  }
}
