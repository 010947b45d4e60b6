package io.ixlatra.appfuse.file.tx;

import java.util.List;

/**
 * Append-only log of file mutations.
 *
 * <p>Used by {@link TransactionAwareFileStorage} to record the lifecycle of file operations and
 * to let {@link FileOrphanSweepTask} find uncommitted leftovers. The journal records
 * <em>intent / outcome</em>, not the business invariant.
 *
 * <p>Implementations should be best-effort and should not throw from {@link #record}.
 * The default is {@link NoOpFileJournal}.
 */
public interface FileJournal {

    /**
     * Appends a journal entry.
     *
     * @param entry immutable entry
     */
    void record(JournalEntry entry);

    /**
     * Reads all entries for a partition, in append (chronological) order.
     * Used by {@link FileOrphanSweepTask}.
     *
     * @param partition partition/namespace name
     * @return entries in chronological order; empty if none recorded
     */
    List<JournalEntry> readEntries(String partition);

    /**
     * Lists partitions that have journal entries (used to drive the sweep).
     *
     * @return partition names with journal entries; empty if journaling is disabled
     */
    List<String> partitions();
}
