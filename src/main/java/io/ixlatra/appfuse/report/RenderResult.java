package io.ixlatra.appfuse.report;

import java.util.List;

/**
 * Outcome of rendering a report: page count, bytes written and collected diagnostics.
 */
public record RenderResult(int pageCount, long bytesWritten, List<ReportDiagnostic> diagnostics) {

    /**
     * Copies the list. A null list or a null element throws NullPointerException.
     */
    public RenderResult {
        diagnostics = List.copyOf(diagnostics);
    }
}
