package io.ixlatra.appfuse.file.tx;

/**
 * Lifecycle state carried by a {@link JournalEntry}, driving
 * {@link FileOrphanSweepTask} classification of leftover physical files.
 *
 * <ul>
 *   <li>{@link #CREATED} — a mutation ran inside a transaction, but no commit/rollback
 *       synchronization outcome has been recorded yet. Reaching the grace period without
 *       another entry means the synchronization was lost (e.g. crash) → orphan candidate.</li>
 *   <li>{@link #CONFIRMED} — the creating transaction committed, or the file was created
 *       outside a transaction.</li>
 *   <li>{@link #ROLLED_BACK} — the creating transaction rolled back; compensating delete ran
 *       (or failed and left a leftover, which the sweep then deletes).</li>
 *   <li>{@link #DELETE_PENDING} — a DELETE was deferred to after-commit; absence of a follow-up
 *       {@link #DELETED} entry within the grace period means the deferred physical delete was lost.</li>
 *   <li>{@link #DELETED} — the physical delete completed.</li>
 * </ul>
 */
public enum JournalState {
    /**
     * Stored by name in journal lines, and sweepPartition switches on every constant. A new
     * constant without a case there is neither deleted nor reported.
     */
    CREATED,
    CONFIRMED,
    ROLLED_BACK,
    DELETE_PENDING,
    DELETED
}
