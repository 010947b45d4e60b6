/*
 * Immutable diagnostic record whose constructor rejects a null severity, a null or blank code or
 * message, a page below 1, and a diagnostic tied to neither an element nor a region;
 * FixedDocument.LayoutIssue reuses these rules.
 */
package io.ixlatra.appfuse.pdf;

import java.util.Objects;

/** Structured metadata describing a layout-engine diagnostic. */
public record PdfDiagnostic(Severity severity, String code, int pageNumber,
                            String elementId, String regionId, String message) {
    public enum Severity { WARNING, ERROR }
    public PdfDiagnostic {
        Objects.requireNonNull(severity, "severity");
        if (code == null || code.isBlank()) throw new IllegalArgumentException("Diagnostic code is required");
        if (pageNumber < 1) throw new IllegalArgumentException("Diagnostic page must be positive");
        // Either ID alone is enough; both blank or null fails.
        if ((elementId == null || elementId.isBlank()) && (regionId == null || regionId.isBlank())) {
            throw new IllegalArgumentException("Diagnostic element or region is required");
        }
        if (message == null || message.isBlank()) throw new IllegalArgumentException("Diagnostic message is required");
    }
}
