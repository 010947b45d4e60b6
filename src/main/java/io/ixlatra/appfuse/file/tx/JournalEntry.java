package io.ixlatra.appfuse.file.tx;

import java.time.Instant;

/**
 * One append-only journal record describing a single file mutation.
 *
 * @param timestamp wall-clock time of the mutation, recorded by the storage layer; used by the
 *                  sweep as an age indicator
 * @param op        which operation (PERSIST / STORE / DELETE)
 * @param state     lifecycle state reached by this entry
 * @param partition file storage partition (folder)
 * @param fileId    physical file id the entry refers to
 * @param tempId    temp id consumed by {@code persist} (PERSIST entries only, may be null)
 * @param txName    active transaction name at record time (may be null)
 */
public record JournalEntry(Instant timestamp, JournalOp op, JournalState state,
                           String partition, String fileId, String tempId, String txName) {

    /**
     * Convenience factory capturing {@link Instant#now()}.
     *
     * @param op file operation
     * @param state lifecycle state written for the operation
     * @param partition file storage partition
     * @param fileId physical file id
     * @param tempId persisted staging id for a persist operation
     * @param txName transaction name observed at record time
     * @return immutable journal entry
     */
    public static JournalEntry of(JournalOp op, JournalState state, String partition,
                                  String fileId, String tempId, String txName) {
        // Uses the system clock, the same source as the sweep's cutoff. JournalLineCodec keeps
        // only milliseconds, so entries within one millisecond are ordered by append position.
        return new JournalEntry(Instant.now(), op, state, partition, fileId, tempId, txName);
    }
}
