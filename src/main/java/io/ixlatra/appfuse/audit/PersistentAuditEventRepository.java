/*
 * Spring Boot AuditEventRepository that saves each event as a JPA record built by a supplied
 * factory and reads events back through the repository's search. Writes run through
 * TransactionTemplates configured either by a constructor or by Spring injection; add fails until
 * one is set. An event joins the caller's transaction unless that transaction is read-only, in
 * which case it gets its own. Each save also registers a transaction callback that flushes before
 * commit and logs a warning when the outcome is unknown or a commit attempt did not commit.
 * Principals longer than 100 characters are stored and searched as a SHA-256 hash.
 */
package io.ixlatra.appfuse.audit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.audit.AuditEvent;
import org.springframework.boot.actuate.audit.AuditEventRepository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class PersistentAuditEventRepository<T extends AuditEventRecordBase>
    implements AuditEventRepository {
  /**
   * Longer principals are replaced by their hash, so stored values stay within this length.
   */
  private static final int MAX_PRINCIPAL_LENGTH = 100;
  private static final String HASH_PREFIX = "sha256:";
  private static final Logger log =
      LoggerFactory.getLogger(PersistentAuditEventRepository.class);

  private final AuditEventJpaRepositoryBase<T> repository;
  private final Supplier<T> recordFactory;
  /**
   * Both templates stay null until configureTransactions runs; add checks for this and throws.
   */
  private TransactionTemplate requiredTransaction;
  private TransactionTemplate independentTransaction;

  public PersistentAuditEventRepository(
      AuditEventJpaRepositoryBase<T> repository, Supplier<T> recordFactory) {
    this.repository = Objects.requireNonNull(repository, "repository is required");
    this.recordFactory = Objects.requireNonNull(recordFactory, "recordFactory is required");
  }

  public PersistentAuditEventRepository(
      AuditEventJpaRepositoryBase<T> repository,
      Supplier<T> recordFactory,
      PlatformTransactionManager transactionManager) {
    this(repository, recordFactory);
    configureTransactions(transactionManager);
  }

  /**
   * Runs after construction under Spring; it does nothing if the three-argument constructor
   * already configured the templates. getObject throws when no single transaction manager can be
   * resolved.
   */
  @Autowired
  void initializeTransactions(ObjectProvider<PlatformTransactionManager> transactionManagers) {
    if (requiredTransaction == null) {
      configureTransactions(transactionManagers.getObject());
    }
  }

  private void configureTransactions(PlatformTransactionManager transactionManager) {
    Objects.requireNonNull(transactionManager, "transactionManager is required");
    requiredTransaction = new TransactionTemplate(transactionManager);
    independentTransaction = new TransactionTemplate(transactionManager);
    // REQUIRES_NEW suspends any current transaction, so the audit record commits or rolls back on
    // its own.
    independentTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
  }

  @Override
  public void add(AuditEvent event) {
    try {
      if (requiredTransaction == null) {
        throw new IllegalStateException(
            "A transaction manager is required for persistent audit events");
      }
      // Inside a read-only transaction the write gets its own new transaction; otherwise it joins
      // the current one, so it rolls back if the caller's work rolls back.
      TransactionTemplate transaction =
          TransactionSynchronizationManager.isCurrentTransactionReadOnly()
              ? independentTransaction
              : requiredTransaction;
      transaction.executeWithoutResult(status -> persist(event));
    } catch (RuntimeException ex) {
      // Only the exception class name is logged, so message text does not reach the log; the
      // exception is still rethrown.
      warnPersistenceFailure(ex);
      throw ex;
    }
  }

  private void persist(AuditEvent event) {
    T record = recordFactory.get();
    record.setPrincipal(persistentPrincipal(event.getPrincipal()));
    record.setType(event.getType());
    // Copies the data so later changes to the event's map do not reach the stored record.
    record.setData(new HashMap<>(event.getData()));
    record.setEventAt(event.getTimestamp());
    repository.save(record);

    // Without active synchronization there is no commit to hook into, so the record is only saved.
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
      return;
    }
    TransactionSynchronizationManager.registerSynchronization(
        new TransactionSynchronization() {
          // Tells a rollback that never tried to commit, which is not warned about, apart from a
          // commit attempt that then failed.
          private boolean commitAttempted;

          @Override
          public void beforeCommit(boolean readOnly) {
            commitAttempted = true;
            try {
              // Flushing here makes persistence errors surface and get logged before commit rather
              // than inside the commit itself.
              repository.flush();
            } catch (RuntimeException ex) {
              warnPersistenceFailure(ex);
              throw ex;
            }
          }

          @Override
          public void afterCompletion(int status) {
            // Warns when the outcome is unknown, or when beforeCommit ran but the transaction did
            // not end committed.
            if (status == TransactionSynchronization.STATUS_UNKNOWN
                || (commitAttempted && status != TransactionSynchronization.STATUS_COMMITTED)) {
              log.warn(
                  "Audit event persistence is not confirmed (transaction completion status: {})",
                  status);
            }
          }
        });
  }

  private static void warnPersistenceFailure(RuntimeException ex) {
    log.warn("Failed to persist audit event (exception type: {})", ex.getClass().getName());
  }

  @Transactional(readOnly = true)
  @Override
  public List<AuditEvent> find(String principal, Instant after, String type) {
    // The principal filter is hashed the same way as on save, so a long principal still finds its
    // stored records.
    return repository.search(persistentPrincipal(principal), after, type).stream()
        .map(r -> new AuditEvent(r.getEventAt(), r.getPrincipal(), r.getType(), r.getData()))
        .toList();
  }

  private static String persistentPrincipal(String principal) {
    // Null passes through unchanged; a 101-character principal becomes "sha256:" plus 64 hex
    // digits, 71 characters, within the limit.
    if (principal == null || principal.length() <= MAX_PRINCIPAL_LENGTH) {
      return principal;
    }
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(principal.getBytes(StandardCharsets.UTF_8));
      return HASH_PREFIX + HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is unavailable", e);
    }
  }
}
