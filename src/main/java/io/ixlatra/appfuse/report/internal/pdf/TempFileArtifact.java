package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.pdf.PdfDiagnostic;
import io.ixlatra.appfuse.report.ReportArtifact;
import io.ixlatra.appfuse.report.ReportDiagnostic;
import io.ixlatra.appfuse.report.ReportMetadata;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * File-based report artifact carrying document metadata and diagnostics.
 */
final class TempFileArtifact extends TempPdfArtifact implements ReportArtifact {
    /**
     * Stored as given; no copy is made.
     */
    private final ReportMetadata metadata;
    private final List<ReportDiagnostic> diagnostics;

    TempFileArtifact(
            Path path, TempStorage storage, String filename, long size, int pageCount,
            Instant createdAt, ReportMetadata metadata, List<ReportDiagnostic> diagnostics) {
        super(path, storage, filename, size, pageCount, createdAt, layoutDiagnostics(diagnostics));
        this.metadata = metadata;
        // The diagnostics are copied into an unmodifiable list. A null list or a null element
        // throws NullPointerException.
        this.diagnostics = List.copyOf(diagnostics);
    }

    /**
     * The same diagnostics in the PDF artifact's form, so a stored report keeps them. Report
     * diagnostics carry no page, so each is attributed to page 1 and to its location (or the
     * whole report); INFO is kept as a warning.
     */
    private static List<PdfDiagnostic> layoutDiagnostics(List<ReportDiagnostic> diagnostics) {
        return diagnostics.stream()
                .map(d -> new PdfDiagnostic(
                        d.severity() == ReportDiagnostic.Severity.ERROR ? PdfDiagnostic.Severity.ERROR : PdfDiagnostic.Severity.WARNING,
                        d.code(), 1, d.location() == null || d.location().isBlank() ? "report" : d.location(), null, d.message()))
                .toList();
    }

    @Override
    public ReportMetadata metadata() {
        return metadata;
    }

    @Override
    public List<ReportDiagnostic> diagnostics() {
        return diagnostics;
    }
}
