package io.ixlatra.appfuse.pdf;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.List;

/** A readable generated PDF. */
public interface PdfArtifact extends AutoCloseable {
    String contentType();
    String filename();
    long size();
    int pageCount();
    Instant createdAt();
    /** Diagnostics produced while laying out this artifact. */
    default List<PdfDiagnostic> layoutDiagnostics() { return List.of(); }
    InputStream openStream();
    long transferTo(OutputStream out);
    /**
     * Declares no checked exception, so callers can close without a catch.
     */
    @Override void close();
}
