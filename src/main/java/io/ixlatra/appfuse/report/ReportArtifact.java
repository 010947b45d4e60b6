/*
 * Narrows PdfArtifact into a report result by redeclaring its members and adding the report's
 * metadata and the diagnostics collected while producing it.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.pdf.PdfArtifact;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.List;

/**
 * A PDF report artifact with its report metadata and diagnostics.
 */
public interface ReportArtifact extends PdfArtifact {

    @Override
    String contentType();

    @Override
    String filename();

    @Override
    long size();

    @Override
    int pageCount();

    @Override
    Instant createdAt();

    /**
     * Report-level metadata, kept alongside the inherited PDF properties.
     */
    ReportMetadata metadata();

    List<ReportDiagnostic> diagnostics();

    @Override
    InputStream openStream();

    @Override
    long transferTo(OutputStream out);

    @Override
    void close();
}
