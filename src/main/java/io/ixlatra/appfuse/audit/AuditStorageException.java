/*
 * Unchecked storage failure that carries a reason, whether the storage can no longer be used
 * (terminal), and whether some connection could not be disposed (quarantined).
 */
package io.ixlatra.appfuse.audit;

public final class AuditStorageException extends RuntimeException {
  private static final long serialVersionUID = 1;

  public enum Reason {
    WRITE_FAILED,
    COMMIT_UNKNOWN,
    CONNECTION_UNSAFE,
    QUERY_FAILED
  }

  private final Reason reason;
  private final boolean terminal;
  private final boolean quarantined;

  public AuditStorageException(Reason reason, boolean terminal, boolean quarantined) {
    // The message is only the reason name, there is no cause, and no stack trace is captured, so
    // driver error details are not carried.
    super(reason.name(), null, false, false);
    this.reason = reason;
    this.terminal = terminal;
    this.quarantined = quarantined;
  }

  public Reason reason() {
    return reason;
  }

  public boolean terminal() {
    return terminal;
  }

  public boolean quarantined() {
    return quarantined;
  }
}
