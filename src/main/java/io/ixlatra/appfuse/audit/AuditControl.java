package io.ixlatra.appfuse.audit;

/**
 * Runtime enablement control and status contract for an audit repository.
 */
public interface AuditControl {

	/**
	 * Reports configuration, bounded-buffer, and counter-only writer state.
	 */
	AuditStatus status();

	/**
	 * Changes the current-configuration value immediately and atomically.
	 */
	AuditStatus setEnabled(boolean enabled);

	/**
	 * Changes the configuration, attributed to one principal. By default the
	 * principal is ignored.
	 */
	default AuditStatus setEnabled(boolean enabled, String principal) {
		// Drops the principal, so an implementation overriding only setEnabled(boolean) records no
		// attribution.
		return setEnabled(enabled);
	}

	/**
	 * Changes the configuration, attributed to one principal and subject. By
	 * default the subject is ignored.
	 */
	default AuditStatus setEnabled(boolean enabled, String principal, String subject) {
		// Drops the subject and delegates to the principal-only overload.
		return setEnabled(enabled, principal);
	}
}
