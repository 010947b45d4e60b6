package io.ixlatra.appfuse.audit;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Mapped superclass for an audit event persistence entity.
 * It provides a generated UUID identity, principal and type columns, JSON
 * event data, and the event timestamp. Consumers may add database constraints
 * and retention indexes.
 */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class AuditEventRecordBase {

	/**
	 * Generated UUID identity, stored as text.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	@Column(length = 36, nullable = false, updatable = false)
	private UUID id;

	/**
	 * Untrusted current identity, or null for an unauthenticated event.
	 */
	@Column(length = 100)
	private String principal;

	/**
	 * Event type.
	 */
	@Column(name = "event_type", length = 100, nullable = false)
	private String type;

	/**
	 * Event data, stored as JSON through {@link AuditEventDataConverter}.
	 */
	@Column(name = "event_data", length = Integer.MAX_VALUE)
	@Convert(converter = AuditEventDataConverter.class)
	private Map<String, Object> data;

	/**
	 * Capture time copied from the published event.
	 */
	@Column(name = "event_at", nullable = false)
	private Instant eventAt;
}
