package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.pdf.PdfArtifact;
import io.ixlatra.appfuse.pdf.PdfDiagnostic;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link PdfArtifact} backed by a temporary file.
 *
 * <p>Lifecycle is deterministic and reference-counted, so a close never deletes the file out
 * from under a still-open stream:
 *
 * <ul>
 *   <li>{@link #close()} requests release, but the file is deleted only once every stream handed
 *       out by {@link #openStream()} has been closed too.
 *   <li>A shared {@link Cleaner} cleanup backs both up: if a stream is left open or the artifact
 *       is never closed, the file is still deleted (best-effort) once the artifact becomes
 *       phantom-reachable, and a warning names the file.
 * </ul>
 */
class TempPdfArtifact implements PdfArtifact {

    private static final Logger LOG = LoggerFactory.getLogger(TempPdfArtifact.class);
    private static final Cleaner CLEANER = Cleaner.create();

    private final Path path;
    private final String filename;
    private final long size;
    private final int pageCount;
    private final Instant createdAt;
    private final List<PdfDiagnostic> layoutDiagnostics;
    private final Cleanup cleanup;
    private final Cleaner.Cleanable cleanable;
    private boolean closed;
    /**
     * Guarded by this object's monitor, like closed: openStream, streamClosed and close are all
     * synchronized.
     */
    private int openStreams;

    TempPdfArtifact(Path path, TempStorage storage, String filename, long size, int pageCount,
                    Instant createdAt) {
        this(path, storage, filename, size, pageCount, createdAt, List.of());
    }

    TempPdfArtifact(Path path, TempStorage storage, String filename, long size, int pageCount,
                    Instant createdAt, List<PdfDiagnostic> layoutDiagnostics) {
        this.path = path;
        this.filename = filename;
        this.size = size;
        this.pageCount = pageCount;
        this.createdAt = createdAt;
        // Copies the list, so later changes to the caller's list are not seen; a null element is
        // rejected here.
        this.layoutDiagnostics = List.copyOf(layoutDiagnostics);
        this.cleanup = new Cleanup(path, storage);
        // The registered action must not reference this artifact, or the artifact would stay
        // reachable and the Cleaner would never run; Cleanup is a static nested class holding only
        // the path and storage for that reason.
        this.cleanable = CLEANER.register(this, cleanup);
    }

    @Override
    public List<PdfDiagnostic> layoutDiagnostics() {
        return layoutDiagnostics;
    }

    /** Deletes the temp file; warns when it runs without an explicit release first. */
    private static final class Cleanup implements Runnable {

        private final Path path;
        private final TempStorage storage;
        // Read on the Cleaner thread; set on the closing thread — volatile gives visibility.
        private volatile boolean released;

        Cleanup(Path path, TempStorage storage) {
            this.path = path;
            this.storage = storage;
        }

        @Override
        public void run() {
            if (!released) {
                LOG.warn("Report artifact {} was not closed (or a stream was left open); "
                        + "deleting its temporary file", path);
            }
            delete(storage, path);
        }
    }

    /**
     * Deletes {@code path}, logging rather than propagating any failure: a leaked temp file is a
     * best-effort cleanup concern.
     */
    static void delete(TempStorage storage, Path path) {
        try {
            storage.delete(path);
        } catch (IOException | RuntimeException e) {
            LOG.warn("report.resource.cleanup-failed: temporary report file {} could not be "
                    + "deleted: {}", path, e.toString());
        }
    }

    @Override
    public String contentType() {
        return "application/pdf";
    }

    @Override
    public String filename() {
        return filename;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public int pageCount() {
        return pageCount;
    }

    @Override
    public Instant createdAt() {
        return createdAt;
    }

    @Override
    public synchronized InputStream openStream() {
        if (closed) {
            throw new IllegalStateException("Report artifact is closed");
        }
        final InputStream in;
        try {
            in = Files.newInputStream(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open the report artifact", e);
        }
        // Counted only after the open succeeded, so a failed open leaves the count unchanged and
        // cannot hold deletion back.
        openStreams++;
        return new FilterInputStream(in) {
            // Makes a repeated close of the same stream decrement the count only once.
            private boolean done;

            @Override
            public void close() throws IOException {
                try {
                    // The finally block drops the count even when the underlying close throws, so
                    // a failing stream never blocks deletion.
                    super.close();
                } finally {
                    if (!done) {
                        done = true;
                        streamClosed();
                    }
                }
            }
        };
    }

    @Override
    public long transferTo(OutputStream out) {
        // Runs through openStream, so a close() during the transfer waits until the copy finishes
        // before deleting the file.
        try (InputStream in = openStream()) {
            return in.transferTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException("Writing the report artifact failed", e);
        }
    }

    private synchronized void streamClosed() {
        openStreams--;
        if (closed && openStreams == 0) {
            release();
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set before the stream check, so further openStream calls fail even while deletion waits
        // for open streams.
        closed = true;
        if (openStreams == 0) {
            release();
        }
    }

    private void release() {
        // Marked released first so the cleanup action skips its warning; clean() runs the action
        // at most once, whether called here or by the Cleaner.
        cleanup.released = true;
        cleanable.clean();
    }
}
