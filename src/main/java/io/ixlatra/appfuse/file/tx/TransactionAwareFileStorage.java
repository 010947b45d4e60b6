package io.ixlatra.appfuse.file.tx;

import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.file.RangeSupport;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * A {@link FileStorage} decorator that ties physical file creation and deletion to the
 * surrounding transaction.
 *
 * <ul>
 *   <li>{@code store}/{@code persist} while transaction synchronization is active: on
 *       <b>rollback</b> it deletes the just-created file (compensation); on <b>commit</b> it only
 *       records the confirmation (the file lives).</li>
 *   <li>{@code delete} while transaction synchronization is active: the physical delete is
 *       <b>deferred to after-commit</b>, so a <b>rollback</b> keeps the file.</li>
 * </ul>
 *
 * <p><b>No active synchronization</b>: {@code store}/{@code persist} are recorded as confirmed
 * immediately and {@code delete} is applied immediately.
 *
 * <p>Every mutation is recorded in the {@link FileJournal}; leftovers are reconciled by
 * {@link FileOrphanSweepTask}. All other operations are passed through to the delegate.
 */
public class TransactionAwareFileStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(TransactionAwareFileStorage.class);

    private final FileStorage delegate;
    private final FileJournal journal;

    private TransactionAwareFileStorage(Builder builder) {
        this.delegate = Objects.requireNonNull(builder.delegate, "delegate is required");
        // Without a journal, mutations still follow the transaction, but the sweep has nothing to
        // reconcile.
        this.journal = builder.journal != null ? builder.journal : NoOpFileJournal.INSTANCE;
    }

    /**
     * Creates a new builder.
     *
     * @return builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String persist(String partition, String tempId) {
        // The delegate runs first. If it throws, nothing is journaled and no callback is
        // registered.
        String fileId = delegate.persist(partition, tempId);
        registerCreate(partition, fileId, tempId, JournalOp.PERSIST);
        return fileId;
    }

    @Override
    public String store(String partition, String filename, InputStream content, String contentType, long size) {
        String fileId = delegate.store(partition, filename, content, contentType, size);
        registerCreate(partition, fileId, null, JournalOp.STORE);
        return fileId;
    }

    /**
     * Enrolls a creation in the current transaction. The journal {@code CREATED} entry is written
     * immediately; the commit/rollback outcome is recorded by transaction synchronization callbacks.
     */
    private void registerCreate(String partition, String fileId, String tempId, JournalOp op) {
        String tx = currentTxName();
        // registerSynchronization fails when synchronization is inactive, so this check must come
        // first. Synchronization can be active without an actual transaction; callbacks still run,
        // but tx is null.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            // No active business transaction: physical creation is immediate and no rollback
            // callback can remove it. Do not journal it as CREATED, because no later callback
            // is guaranteed to confirm it and the sweep would then reconcile a committed file.
            journal.record(JournalEntry.of(op, JournalState.CONFIRMED, partition, fileId, tempId, tx));
            return;
        }

        // CREATED is written before the callback is registered. A crash in between leaves CREATED
        // as the last entry, which ages into an orphan candidate instead of vanishing.
        journal.record(JournalEntry.of(op, JournalState.CREATED, partition, fileId, tempId, tx));
        log.debug("file op={} fileId={} partition={} tx={} phase=CREATED", op, fileId, partition, tx);

        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            // On commit both afterCommit and afterCompletion run. Only afterCommit records, so a
            // commit yields exactly one CONFIRMED.
            @Override
            public void afterCommit() {
                journal.record(JournalEntry.of(op, JournalState.CONFIRMED, partition, fileId, tempId, tx));
                log.debug("file op={} fileId={} partition={} tx={} phase=CONFIRMED", op, fileId, partition, tx);
            }

            @Override
            public void afterCompletion(int status) {
                // Only rollback acts here. An unknown outcome records nothing, so CREATED stays
                // last and the sweep takes it up after the grace period.
                if (status == STATUS_ROLLED_BACK) {
                    // Compensate and record the rollback whether or not the compensating delete
                    // succeeds; a failed compensation leaves a ROLLED_BACK entry the orphan sweep retries.
                    try {
                        delegate.delete(partition, fileId);
                    } catch (RuntimeException e) {
                        log.error("Compensating delete failed after rollback: partition={}, fileId={}, tx={}",
                                partition, fileId, tx, e);
                    }
                    // The sweep deletes any ROLLED_BACK file still present, regardless of age.
                    journal.record(JournalEntry.of(op, JournalState.ROLLED_BACK, partition, fileId, tempId, tx));
                    log.warn("file op={} fileId={} partition={} tx={} phase=ROLLED_BACK (compensated)", op, fileId, partition, tx);
                }
            }
        });
    }

    @Override
    public void delete(String partition, String fileId) {
        String tx = currentTxName();
        // If the immediate delegate delete throws, the exception propagates and no DELETED entry
        // is written.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            // No active business transaction: delete immediately.
            delegate.delete(partition, fileId);
            journal.record(JournalEntry.of(JournalOp.DELETE, JournalState.DELETED, partition, fileId, null, tx));
            return;
        }

        // Defer the physical delete: if the transaction rolls back, the file is kept.
        journal.record(JournalEntry.of(JournalOp.DELETE, JournalState.DELETE_PENDING, partition, fileId, null, tx));
        log.debug("file op=DELETE fileId={} partition={} tx={} phase=DELETE_PENDING", fileId, partition, tx);

        // Only afterCommit is registered. A rollback writes no further entry, so DELETE_PENDING
        // stays the latest entry; after the grace period the sweep consults the resolver or
        // reports it as delete-uncompleted.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                try {
                    delegate.delete(partition, fileId);
                    // DELETED is recorded only after the delegate delete succeeds.
                    journal.record(JournalEntry.of(JournalOp.DELETE, JournalState.DELETED, partition, fileId, null, tx));
                    log.debug("file op=DELETE fileId={} partition={} tx={} phase=DELETED", fileId, partition, tx);
                } catch (RuntimeException e) {
                    // Deferred delete failed: leave DELETE_PENDING; orphan sweep reconciles.
                    log.error("Deferred delete failed after commit: partition={}, fileId={}, tx={}",
                            partition, fileId, tx, e);
                }
            }
        });
    }

    /**
     * Used only for journal and log context. Immediate versus deferred handling depends on
     * synchronization alone.
     */
    private static String currentTxName() {
        // null unless an actual transaction is active
        return TransactionSynchronizationManager.isActualTransactionActive()
                ? TransactionSynchronizationManager.getCurrentTransactionName()
                : null;
    }

    // ---- delegate pass-through (no transactional guarding for these) ----

    @Override
    public StagingUploadInfo prepareStaging(String partition, String filename, String contentType, long size) {
        // Staging operations write no journal entries, so the orphan sweep never sees staged
        // objects.
        return delegate.prepareStaging(partition, filename, contentType, size);
    }

    @Override
    public void completeStagingUpload(String partition, String tempId, InputStream content, long size) {
        delegate.completeStagingUpload(partition, tempId, content, size);
    }

    @Override
    public Optional<FileMetadata> getStagedMetadata(String partition, String tempId) {
        return delegate.getStagedMetadata(partition, tempId);
    }

    @Override
    public InputStream getStagedInputStream(String partition, String tempId) throws FileNotFoundException {
        return delegate.getStagedInputStream(partition, tempId);
    }

    @Override
    public boolean existsStaged(String partition, String tempId) {
        return delegate.existsStaged(partition, tempId);
    }

    @Override
    public void deleteStaged(String partition, String tempId) {
        delegate.deleteStaged(partition, tempId);
    }

    @Override
    public Optional<FileMetadata> getMetadata(String partition, String fileId) {
        return delegate.getMetadata(partition, fileId);
    }

    @Override
    public InputStream getInputStream(String partition, String fileId) throws FileNotFoundException {
        return delegate.getInputStream(partition, fileId);
    }

    @Override
    public RangeSupport rangeSupport() {
        return delegate.rangeSupport();
    }

    @Override
    public InputStream openRange(String partition, String fileId, long offset, long length) throws FileNotFoundException {
        return delegate.openRange(partition, fileId, offset, length);
    }

    @Override
    public boolean exists(String partition, String fileId) {
        return delegate.exists(partition, fileId);
    }

    @Override
    public String getUrl(String partition, String fileId) {
        return delegate.getUrl(partition, fileId);
    }

    @Override
    public String getStorageType() {
        return delegate.getStorageType();
    }

    /**
     * Builder for {@link TransactionAwareFileStorage}.
     */
    public static class Builder {
        private FileStorage delegate;
        private FileJournal journal;

        public Builder delegate(FileStorage delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder journal(FileJournal journal) {
            this.journal = journal;
            return this;
        }

        public TransactionAwareFileStorage build() {
            return new TransactionAwareFileStorage(this);
        }
    }
}
