package io.ixlatra.appfuse.audit;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable durable representation after producer-thread snapshotting.
 *
 * @param id         unique event identifier
 * @param timestamp  event timestamp
 * @param principal  principal of at most 100 characters, or {@code null};
 *                   not a verified identity
 * @param type       non-blank event type of at most 100 characters
 * @param dataJson   non-null JSON representation of the event data
 */
public record AuditEventSnapshot(
		UUID id,
		Instant timestamp,
		String principal,
		String type,
		String dataJson) {

	/**
	 * Validates required fields and column length limits.
	 */
	public AuditEventSnapshot {
		Objects.requireNonNull(id, "Audit id is required");
		Objects.requireNonNull(timestamp, "Audit timestamp is required");
		Objects.requireNonNull(dataJson, "Audit JSON is required");
		// The limits match the 100-character principal and type columns. Blank types are rejected,
		// and a null principal is allowed.
		if (type == null || type.isBlank() || type.length() > 100
				|| principal != null && principal.length() > 100) {
			throw new IllegalArgumentException("Invalid audit event fields");
		}
	}
}
