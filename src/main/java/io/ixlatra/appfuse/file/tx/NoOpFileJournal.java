package io.ixlatra.appfuse.file.tx;

import java.util.List;

/**
 * Default {@link FileJournal} that records nothing. Keeps file transactionality usable
 * without requiring any writable location for entries.
 */
public final class NoOpFileJournal implements FileJournal {

    /** Shared instance. */
    public static final NoOpFileJournal INSTANCE = new NoOpFileJournal();

    @Override
    public void record(JournalEntry entry) {
        // intentionally empty
    }

    @Override
    public List<JournalEntry> readEntries(String partition) {
        return List.of();
    }

    @Override
    public List<String> partitions() {
        // With no partitions, FileOrphanSweepTask has nothing to sweep when this journal is used.
        return List.of();
    }
}
