/*
 * Stores audit snapshots through plain JDBC, one transaction per batch, and reads them back with
 * optional filters. writeBatch borrows a connection, switches it to writable manual-commit mode,
 * inserts the batch, commits or rolls back, and restores the connection's settings before
 * returning it. Any step that leaves the connection in an unknown state hands it to the disposer
 * and marks the storage failed for good; if disposal also fails, the connection is held in
 * quarantine and every later error reports that. find builds its query from whichever filters are
 * present and maps rows back to snapshots.
 */
package io.ixlatra.appfuse.audit;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

public final class JdbcAuditStorage implements AuditStorage {
  private final DataSource dataSource;
  private final AuditJdbcMapping mapping;
  private final AuditConnectionDisposer disposer;
  /**
   * Rounded-up statement timeout, applied to both inserts and queries.
   */
  private final int timeoutSeconds;
  /**
   * Connection whose disposal failed; once set, every exception made by failure reports
   * quarantined.
   */
  private Connection quarantine;
  /**
   * Set by discard; after that, each writeBatch call throws a terminal CONNECTION_UNSAFE without
   * touching the database.
   */
  private boolean failed;

  public JdbcAuditStorage(DataSource dataSource, AuditJdbcMapping mapping) {
    this(dataSource, mapping, AuditWriteSettings.defaults());
  }

  public JdbcAuditStorage(
      DataSource dataSource, AuditJdbcMapping mapping, AuditWriteSettings settings) {
    this(dataSource, mapping, defaultDisposer(dataSource), settings);
  }

  public JdbcAuditStorage(
      DataSource dataSource,
      AuditJdbcMapping mapping,
      AuditConnectionDisposer disposer,
      AuditWriteSettings settings) {
    this.dataSource = Objects.requireNonNull(dataSource);
    this.mapping = Objects.requireNonNull(mapping);
    this.disposer = Objects.requireNonNull(disposer);
    // Such a proxy can hand out the connection of a running Spring transaction, whose commit and
    // rollback this class would then drive.
    if (dataSource instanceof TransactionAwareDataSourceProxy) {
      throw new IllegalArgumentException(
          "Audit cannot use a transaction-aware DataSource proxy");
    }
    // Same rounding as the settings check, so toIntExact cannot overflow here: 2.5 s gives 3.
    this.timeoutSeconds =
        Math.toIntExact(
            settings.statementTimeout().toSeconds()
                + (settings.statementTimeout().getNano() == 0 ? 0 : 1));
  }

  /**
   * Only the exact HikariDataSource class is accepted; subclasses need an explicit disposer.
   */
  private static AuditConnectionDisposer defaultDisposer(DataSource source) {
    if (source == null || source.getClass() != HikariDataSource.class) {
      throw new IllegalArgumentException(
          "Audit requires a HikariDataSource or an explicit connection disposer");
    }
    HikariDataSource hikari = (HikariDataSource) source;
    return connection -> {
      // If the pool is closed or the connection is not Hikari's proxy, eviction cannot be
      // confirmed, so this throws and discard quarantines the connection.
      if (hikari.isClosed()
          || !connection.getClass().getName().equals("com.zaxxer.hikari.pool.HikariProxyConnection")) {
        throw new SQLException("Audit connection eviction cannot be confirmed");
      }
      hikari.evictConnection(connection);
    };
  }

  @Override
  public synchronized void writeBatch(List<AuditEventSnapshot> events) {
    if (failed) {
      throw failure(AuditStorageException.Reason.CONNECTION_UNSAFE, true);
    }
    // An empty batch returns before any connection is borrowed.
    if (events.isEmpty()) return;
    Connection connection;
    PreparedStatement statement = null;
    try {
      connection = dataSource.getConnection();
    } catch (SQLException | RuntimeException e) {
      // No connection is held yet, so the failure is not terminal and the caller may retry.
      throw failure(AuditStorageException.Reason.WRITE_FAILED, false);
    }
    boolean autoCommit;
    boolean readOnly;
    try {
      // Original settings are kept so they can be restored before the connection goes back to the
      // pool.
      autoCommit = connection.getAutoCommit();
      readOnly = connection.isReadOnly();
      if (readOnly) connection.setReadOnly(false);
      connection.setAutoCommit(false);
    } catch (SQLException | RuntimeException e) {
      throw discard(connection, AuditStorageException.Reason.CONNECTION_UNSAFE);
    }
    boolean writeFailed = false;
    boolean statementUnsafe = false;
    try {
      // mapping.columns() must list the id, principal, type, data and timestamp columns in the
      // order of the five placeholders; find reads result columns by the same positions.
      statement =
          connection.prepareStatement(
              "INSERT INTO "
                  + mapping.table()
                  + " ("
                  + mapping.columns()
                  + ") VALUES (?, ?, ?, ?, ?)");
      statement.setQueryTimeout(timeoutSeconds);
      // The timestamp parameter type is probed once and reused for every row in the batch.
      boolean zonedTime = zonedParameter(statement, 5);
      for (AuditEventSnapshot event : events) {
        statement.setString(1, event.id().toString());
        statement.setString(2, event.principal());
        statement.setString(3, event.type());
        statement.setString(4, event.dataJson());
        bindTime(statement, 5, event.timestamp(), zonedTime);
        statement.addBatch();
      }
      statement.executeBatch();
    } catch (SQLException | RuntimeException e) {
      // The cause is not kept; after cleanup the caller gets a non-terminal WRITE_FAILED.
      writeFailed = true;
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException | RuntimeException e) {
          // A statement that failed to close leaves the connection's state unknown.
          statementUnsafe = true;
        }
      }
    }

    if (writeFailed || statementUnsafe) {
      try {
        // Rollback runs on either failure; if it fails, nothing about the connection can be
        // trusted.
        connection.rollback();
      } catch (SQLException | RuntimeException e) {
        throw discard(connection, AuditStorageException.Reason.CONNECTION_UNSAFE);
      }
      if (statementUnsafe) {
        // Even after a clean rollback, a connection whose statement would not close is not
        // returned to the pool.
        throw discard(connection, AuditStorageException.Reason.CONNECTION_UNSAFE);
      }
    } else {
      try {
        connection.commit();
      } catch (SQLException | RuntimeException e) {
        // The rows may or may not be stored, so the outcome is reported as unknown and the
        // connection is discarded.
        throw discard(connection, AuditStorageException.Reason.COMMIT_UNKNOWN);
      }
    }
    try {
      // Settings are restored before close, so the pool gets the connection back in the mode it
      // was lent.
      connection.setAutoCommit(autoCommit);
      if (readOnly) connection.setReadOnly(true);
      connection.close();
    } catch (SQLException | RuntimeException e) {
      throw discard(connection, AuditStorageException.Reason.CONNECTION_UNSAFE);
    }
    if (writeFailed) {
      // Thrown only after the connection has been rolled back, restored and closed, which is why
      // it can stay non-terminal.
      throw failure(AuditStorageException.Reason.WRITE_FAILED, false);
    }
  }

  /**
   * Sets failed before trying the disposer, so storage stays shut even if disposal fails. Returns
   * the exception instead of throwing it so call sites read as throw discard(...).
   */
  private AuditStorageException discard(
      Connection connection, AuditStorageException.Reason reason) {
    failed = true;
    try {
      disposer.discard(connection);
    } catch (SQLException | RuntimeException e) {
      quarantine = connection;
    }
    // Always terminal; quarantined is true if this or any earlier disposal failed.
    return failure(reason, true);
  }

  private AuditStorageException failure(
      AuditStorageException.Reason reason, boolean terminal) {
    return new AuditStorageException(reason, terminal, quarantine != null);
  }

  @Override
  public List<AuditEventSnapshot> find(String principal, Instant after, String type) {
    // WHERE 1=1 lets each present filter add " AND ...". With a principal and a type but no time,
    // the query binds the principal at index 1 and the type at index 2.
    StringBuilder sql =
        new StringBuilder("SELECT ")
            .append(mapping.columns())
            .append(" FROM ")
            .append(mapping.table())
            .append(" WHERE 1=1");
    if (principal != null) sql.append(" AND ").append(mapping.principal()).append(" = ?");
    if (after != null) sql.append(" AND ").append(mapping.timestamp()).append(" > ?");
    if (type != null) sql.append(" AND ").append(mapping.type()).append(" = ?");
    // The id breaks ties so rows with equal timestamps come back in a stable order.
    sql.append(" ORDER BY ").append(mapping.timestamp()).append(", ").append(mapping.id());

    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql.toString())) {
      statement.setQueryTimeout(timeoutSeconds);
      int index = 1;
      if (principal != null) statement.setString(index++, principal);
      // Both arguments see the same index; it is advanced afterwards.
      if (after != null) bindTime(statement, index, after, zonedParameter(statement, index++));
      if (type != null) statement.setString(index, type);
      ArrayList<AuditEventSnapshot> result = new ArrayList<>();
      try (ResultSet rows = statement.executeQuery()) {
        // The declared type of column 5 decides whether the time is read as OffsetDateTime or as a
        // Timestamp read in UTC.
        boolean zonedTime =
            rows.getMetaData().getColumnType(5) == Types.TIMESTAMP_WITH_TIMEZONE;
        while (rows.next()) {
          result.add(new AuditEventSnapshot(
              UUID.fromString(rows.getString(1)),
              zonedTime
                  ? rows.getObject(5, OffsetDateTime.class).toInstant()
                  : rows.getTimestamp(5, utc()).toInstant(),
              rows.getString(2),
              rows.getString(3),
              rows.getString(4)));
        }
      }
      // Returns an unmodifiable copy.
      return List.copyOf(result);
    } catch (SQLException | RuntimeException e) {
      // Failures of any step, including closing, become a non-terminal QUERY_FAILED and leave the
      // failed flag untouched.
      throw new AuditStorageException(AuditStorageException.Reason.QUERY_FAILED, false, false);
    }
  }

  private static Calendar utc() {
    return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Returns false when the driver cannot report parameter types, either through
   * SQLFeatureNotSupportedException or one of the two listed SQLStates; any other SQLException
   * propagates.
   */
  private static boolean zonedParameter(PreparedStatement statement, int index)
      throws SQLException {
    try {
      return statement.getParameterMetaData().getParameterType(index)
          == Types.TIMESTAMP_WITH_TIMEZONE;
    } catch (SQLFeatureNotSupportedException e) {
      return false;
    } catch (SQLException e) {
      if ("S1C00".equals(e.getSQLState()) || "0A000".equals(e.getSQLState())) return false;
      throw e;
    }
  }

  private static void bindTime(
      PreparedStatement statement, int index, Instant instant, boolean zoned)
      throws SQLException {
    // The plain path passes a UTC calendar, so the stored wall-clock time does not depend on the
    // JVM's default time zone.
    if (zoned) statement.setObject(index, instant.atOffset(ZoneOffset.UTC));
    else statement.setTimestamp(index, Timestamp.from(instant), utc());
  }
}
