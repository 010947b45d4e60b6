package io.ixlatra.appfuse.audit;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Validated names used by the fixed generic JDBC implementation.
 *
 * @param table     one- or two-part table identifier
 * @param id        column for the event id
 * @param principal column for the principal
 * @param type      column for the event type
 * @param data      column for the JSON event data
 * @param timestamp column for the event timestamp
 */
public record AuditJdbcMapping(
		String table,
		String id,
		String principal,
		String type,
		String data,
		String timestamp) {

	private static final Pattern IDENTIFIER =
			Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Rejects identifiers that could alter the fixed SQL statement.
	 */
	public AuditJdbcMapping {
		// The table may be schema-qualified with one dot, for example "audit.events". Three parts
		// and quoted names are rejected.
		if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?")) {
			throw new IllegalArgumentException("Invalid audit table identifier");
		}
		var columns = List.of(id, principal, type, data, timestamp);
		// A null column name makes List.of throw before matching. Duplicate names are rejected so
		// each value targets a distinct column.
		if (columns.stream().anyMatch(value -> !IDENTIFIER.matcher(value).matches())
				|| columns.stream().distinct().count() != columns.size()) {
			throw new IllegalArgumentException("Invalid audit column identifiers");
		}
	}

	String columns() {
		// The order id, principal, type, data, timestamp is fixed, and values must be bound in the
		// same order.
		return String.join(", ", id, principal, type, data, timestamp);
	}
}
