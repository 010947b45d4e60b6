/*
 * Immutable record of a PDF saved to file storage: where it lives, its file metadata, its creation
 * and storage instants, and an unmodifiable copy of its layout diagnostics, empty when built
 * without them.
 */
package io.ixlatra.appfuse.pdf;

import java.time.Instant;
import java.util.List;

public record StoredPdf(String partition, String fileId, String filename, String contentType,
                        long size, int pageCount, Instant createdAt, Instant storedAt,
                        List<PdfDiagnostic> diagnostics) {
    public StoredPdf {
        diagnostics = List.copyOf(diagnostics);
    }
    public StoredPdf(String partition, String fileId, String filename, String contentType,
                     long size, int pageCount, Instant createdAt, Instant storedAt) {
        this(partition, fileId, filename, contentType, size, pageCount,
                createdAt, storedAt, List.of());
    }
}
