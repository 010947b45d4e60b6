package io.ixlatra.appfuse.file.tx;

import io.ixlatra.appfuse.file.FileStorage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds physical file leftovers from the {@link FileJournal}. Produces a report; it never sends
 * notifications or audit records itself — candidates needing an operational decision are reported
 * as structured {@link AmbiguousEntry} rows and left to the consuming application.
 *
 * <p>Classification (last journal entry per fileId, judged against the grace period):
 * <ul>
 *   <li>{@code ROLLED_BACK} — compensating delete may not have taken; the physical file may remain.
 *       Deleted if still present.</li>
 *   <li>{@code CREATED} older than grace — no CONFIRMED/ROLLED_BACK ever followed.</li>
 *   <li>{@code DELETE_PENDING} older than grace — the deferred physical delete never completed.</li>
 *   <li>{@code CONFIRMED} / {@code DELETED} — settled, ignored.</li>
 * </ul>
 * For aged {@code CREATED} and {@code DELETE_PENDING} entries, if a {@link FileReferenceResolver}
 * is configured and reports the file as not referenced, it is deleted if still present; without a
 * resolver it is reported for operational review and left untouched. The grace period should exceed
 * the longest legitimate transaction, otherwise an in-flight create of a long transaction is
 * indistinguishable from an orphan.
 */
public class FileOrphanSweepTask {

    private static final Logger log = LoggerFactory.getLogger(FileOrphanSweepTask.class);

    /** Default grace period. */
    private static final Duration DEFAULT_GRACE = Duration.ofHours(24);

    private final FileJournal journal;
    private final FileStorage storage;
    private final FileReferenceResolver resolver;
    private final Duration grace;

    /**
     * A null resolver makes aged CREATED and DELETE_PENDING entries report-only. A null grace
     * means 24 hours; other values are not checked.
     */
    public FileOrphanSweepTask(FileJournal journal, FileStorage storage,
                               FileReferenceResolver resolver, Duration grace) {
        this.journal = Objects.requireNonNull(journal, "journal is required");
        this.storage = Objects.requireNonNull(storage, "storage is required");
        this.resolver = resolver;
        this.grace = grace != null ? grace : DEFAULT_GRACE;
    }

    /**
     * Runs one sweep over all journal partitions.
     *
     * @return statistics and the ambiguous candidates that were not deleted
     */
    public SweepReport run() {
        SweepReport report = new SweepReport();
        // One cutoff for the whole run, read from the system clock like JournalEntry.of
        // timestamps, so every partition is judged against the same instant.
        Instant cutoff = Instant.now().minus(grace);

        for (String partition : journal.partitions()) {
            sweepPartition(partition, cutoff, report);
        }
        return report;
    }

    private void sweepPartition(String partition, Instant cutoff, SweepReport report) {
        // Example: CREATED then CONFIRMED for f1 folds to CONFIRMED, and f1 is ignored. CREATED
        // alone for f2, older than grace, becomes a candidate.
        Map<String, JournalEntry> lastByFileId = foldLastByFileId(journal.readEntries(partition));
        for (JournalEntry entry : lastByFileId.values()) {
            report.scanned++;
            switch (entry.state()) {
                // compensation took the rollback path but the physical delete may not have completed
                case ROLLED_BACK -> deleteIfPresent(partition, entry.fileId(), "compensation-failed", report);
                case CREATED -> {
                    if (entry.timestamp().isBefore(cutoff)) {
                        resolveOrReport(partition, entry.fileId(), "created-uncommitted", report);
                    }
                }
                case DELETE_PENDING -> {
                    if (entry.timestamp().isBefore(cutoff)) {
                        resolveOrReport(partition, entry.fileId(), "delete-uncompleted", report);
                    }
                }
                case CONFIRMED, DELETED -> { /* settled, ignore */ }
            }
        }
    }

    /**
     * Reduces an append-ordered stream to the last entry per fileId, keeping first-seen order.
     * Entries without a fileId are ignored — there is nothing to clean up.
     */
    private Map<String, JournalEntry> foldLastByFileId(List<JournalEntry> entries) {
        Map<String, JournalEntry> last = new LinkedHashMap<>();
        for (JournalEntry e : entries) {
            // Relies on readEntries returning append order, since append order breaks timestamp
            // ties.
            if (e.fileId() == null) {
                continue;
            }
            JournalEntry prev = last.get(e.fileId());
            // an older timestamp never replaces a newer one; on equal timestamps the later entry wins
            if (prev == null || !e.timestamp().isBefore(prev.timestamp())) {
                last.put(e.fileId(), e);
            }
        }
        return last;
    }

    private void deleteIfPresent(String partition, String fileId, String reason, SweepReport report) {
        // exists is checked first so an already-removed file is not counted. The sweep never
        // writes to the journal, so the same entries are re-examined on every run. Storage
        // exceptions are not caught and end the whole run without a report.
        if (storage.exists(partition, fileId)) {
            storage.delete(partition, fileId);
            report.deletedOrphans++;
            log.info("Orphan deleted: partition={}, fileId={}, reason={}", partition, fileId, reason);
        }
    }

    private void resolveOrReport(String partition, String fileId, String reason, SweepReport report) {
        if (resolver != null) {
            // A referenced file is neither deleted nor reported.
            if (!resolver.isReferenced(partition, fileId)) {
                deleteIfPresent(partition, fileId, reason + "/unreferenced", report);
            }
            return;
        }

        // Without a resolver this class must not infer loss from age alone. A CREATED/DELETE_PENDING
        // entry can be the boundary of a legitimate operation whose confirmation was not journaled.
        report.ambiguous.add(new AmbiguousEntry(partition, fileId, reason));
        log.warn("Ambiguous orphan candidate (reported, not deleted): partition={}, fileId={}, reason={}",
                partition, fileId, reason);
    }

    /** Result of one sweep run. */
    public static final class SweepReport {

        private int scanned;
        private int deletedOrphans;
        private final List<AmbiguousEntry> ambiguous = new ArrayList<>();

        /** @return number of journal entries (latest per fileId) examined */
        public int scanned() {
            return scanned;
        }

        /** @return number of physical file leftovers deleted */
        public int deletedOrphans() {
            return deletedOrphans;
        }

        /** @return entries that may be orphans but need an operational decision */
        public List<AmbiguousEntry> ambiguous() {
            // Returns a copy; callers cannot change the report's list.
            return List.copyOf(ambiguous);
        }
    }

    /**
     * A candidate the sweep refused to delete.
     *
     * @param partition file storage partition
     * @param fileId    file identifier
     * @param reason    classification of the candidate
     */
    public record AmbiguousEntry(String partition, String fileId, String reason) {}
}
