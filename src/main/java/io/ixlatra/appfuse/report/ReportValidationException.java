package io.ixlatra.appfuse.report;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A report model or its data is invalid; carries every problem found.
 */
public class ReportValidationException extends RuntimeException {

    private final transient List<ReportDiagnostic> diagnostics;

    public ReportValidationException(List<ReportDiagnostic> diagnostics) {
        super(diagnostics.stream().map(ReportDiagnostic::toString).collect(Collectors.joining("; ", "Invalid report: ", "")));
        this.diagnostics = List.copyOf(diagnostics);
    }

    public List<ReportDiagnostic> getDiagnostics() {
        return diagnostics;
    }
}
