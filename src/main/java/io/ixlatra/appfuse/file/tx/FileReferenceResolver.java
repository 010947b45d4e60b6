package io.ixlatra.appfuse.file.tx;

/**
 * Optional hook for {@link FileOrphanSweepTask}: lets the application refine the
 * "CREATED / DELETE_PENDING for too long" heuristics with an authoritative reference check.
 * Without it, an aged entry is only reported and the sweep does not delete it
 * (see {@link FileOrphanSweepTask}).
 */
public interface FileReferenceResolver {

    /**
     * @param partition file storage partition
     * @param fileId    the file id recorded in the journal
     * @return {@code true} if a committed business reference still points at this file
     */
    boolean isReferenced(String partition, String fileId);
}
