/*
 * Collects layout diagnostics for one pass. warn, info and missingGlyph keep only the first entry
 * per key, while fail always appends and throws.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.ReportDiagnostic;
import io.ixlatra.appfuse.report.ReportValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ordered, deduplicated diagnostics keyed by code and location. {@code fail}
 * records an error and throws ReportValidationException with the entries so far.
 */
public final class LayoutDiagnostics {
    private final List<ReportDiagnostic> entries = new ArrayList<>();
    /**
     * Dedup keys: code@location, or code#codePoint for missing glyphs.
     */
    private final Set<String> seen = new HashSet<>();

    public void warn(String code, String message, String location) {
        add(ReportDiagnostic.Severity.WARNING, code, message, location, code + "@" + location);
    }

    public void info(String code, String message, String location) {
        add(ReportDiagnostic.Severity.INFO, code, message, location, code + "@" + location);
    }

    /**
     * Keyed by code point, not location, so each missing character is reported once, at its first
     * location.
     */
    public void missingGlyph(int codePoint, String location) {
        add(ReportDiagnostic.Severity.WARNING, LayoutCodes.MISSING_GLYPH,
                "No registered font covers U+%04X; rendered as U+25A1".formatted(codePoint),
                location, LayoutCodes.MISSING_GLYPH + "#" + codePoint);
    }

    /**
     * Declared to return the exception so callers can write throw diagnostics.fail(...); the
     * method itself always throws.
     */
    public ReportValidationException fail(String code, String message, String location) {
        entries.add(new ReportDiagnostic(ReportDiagnostic.Severity.ERROR, code, message, location));
        throw new ReportValidationException(entries);
    }

    public List<ReportDiagnostic> list() {
        // Returns an unmodifiable snapshot; later entries do not appear in it.
        return List.copyOf(entries);
    }

    private void add(ReportDiagnostic.Severity severity, String code, String message,
                     String location, String key) {
        if (seen.add(key)) {
            entries.add(new ReportDiagnostic(severity, code, message, location));
        }
    }
}
