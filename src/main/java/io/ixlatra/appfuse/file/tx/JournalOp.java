package io.ixlatra.appfuse.file.tx;

/**
 * File operations recorded by {@link FileJournal}.
 */
public enum JournalOp {
    /**
     * Stored by name in journal lines; renaming a constant breaks existing entries.
     */
    PERSIST,
    STORE,
    DELETE
}
