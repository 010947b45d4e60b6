package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.report.internal.PdfSupport;

/**
 * Extracts page subsets of stored PDF reports as {@link ReportArtifact}s.
 */
public final class PdfReportSubsets {

    private PdfReportSubsets() {
    }

    /**
     * Delegates to PdfSupport. The stored PDF is found by partition and file id.
     */
    public static ReportArtifact extract(FileStorage storage, String partition, String fileId, ReportPages pages) {
        return PdfSupport.extractSubset(storage, partition, fileId, pages);
    }
}
