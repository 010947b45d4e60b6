package io.ixlatra.appfuse.audit;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Discards a reserved write connection that can no longer be used safely.
 */
@FunctionalInterface
public interface AuditConnectionDisposer {

	/**
	 * Disposes one observed connection or reports why it could not.
	 *
	 * @param connection the connection to discard
	 * @throws SQLException if the connection could not be discarded
	 */
	void discard(Connection connection) throws SQLException;
}
