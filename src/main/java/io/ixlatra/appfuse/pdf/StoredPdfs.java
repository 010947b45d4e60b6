/*
 * Copies a PdfArtifact's bytes into FileStorage and returns a StoredPdf describing the result,
 * closing the artifact's stream and the artifact itself whether or not storing succeeds. The first
 * failure keeps priority: cleanup failures that follow it are attached as suppressed exceptions,
 * while a stream-close failure after a successful store is only logged.
 */
package io.ixlatra.appfuse.pdf;

import io.ixlatra.appfuse.file.FileStorage;

import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persists generated PDFs in file storage. */
public final class StoredPdfs {
    private static final Logger LOG = LoggerFactory.getLogger(StoredPdfs.class);
    private StoredPdfs() {}

    public static StoredPdf save(FileStorage storage, String partition, PdfArtifact artifact) {
        return save(storage, partition, artifact, Clock.systemUTC());
    }

    /**
     * The artifact is checked before the try so a null never reaches closeQuietly; past that point
     * the artifact is closed once in finally, even if another argument is null.
     */
    public static StoredPdf save(FileStorage storage, String partition, PdfArtifact artifact, Clock clock) {
        Objects.requireNonNull(artifact, "artifact");
        Throwable primary = null;
        try {
            Objects.requireNonNull(storage, "storage");
            Objects.requireNonNull(partition, "partition");
            Objects.requireNonNull(clock, "clock");
            // The stream is opened only after the arguments pass, and storage receives the
            // artifact's size as the length.
            var in = artifact.openStream();
            String fileId;
            try {
                fileId = storage.store(partition, artifact.filename(), in,
                    artifact.contentType(), artifact.size());
            } catch (RuntimeException | Error e) {
                // Close errors are suppressed onto the store failure, which is then rethrown
                // unchanged.
                closeAfterFailure(in, e);
                throw e;
            }
            closeAfterSuccess(in, partition, fileId);
            // The return value reads the artifact's metadata before finally closes it; storedAt
            // comes from the clock after the store completes.
            return new StoredPdf(partition, fileId, artifact.filename(), artifact.contentType(),
                artifact.size(), artifact.pageCount(), artifact.createdAt(), clock.instant(),
                artifact.layoutDiagnostics());
        } catch (RuntimeException | Error e) {
            // Remembered so that a failure closing the artifact is attached to it rather than
            // replacing it.
            primary = e;
            throw e;
        } finally { closeQuietly(artifact, primary); }
    }

    private static void closeAfterFailure(InputStream in, Throwable primary) {
        try { in.close(); } catch (IOException | RuntimeException e) { primary.addSuppressed(e); }
    }

    private static void closeAfterSuccess(InputStream in, String partition, String fileId) {
        try { in.close(); } catch (IOException | RuntimeException e) {
            LOG.warn("report.resource.cleanup-failed: the report stream could not be closed"
                    + " after saving {}/{}: {}", partition, fileId, e.toString());
        }
    }

    private static void closeQuietly(PdfArtifact artifact, Throwable primary) {
        // With no earlier failure, a RuntimeException from close is dropped, so a successful save
        // still returns.
        try { artifact.close(); } catch (RuntimeException e) { if (primary != null) primary.addSuppressed(e); }
    }
}
