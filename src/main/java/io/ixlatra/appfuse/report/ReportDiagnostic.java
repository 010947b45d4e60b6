/*
 * Describes one finding about a report; severity, code and message are required, while location
 * may be null.
 */
package io.ixlatra.appfuse.report;

import java.util.Objects;

/** A report diagnostic with severity, code, message and optional location. */
public record ReportDiagnostic(Severity severity, String code, String message, String location) {

    public ReportDiagnostic {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(message, "message");
    }

    public enum Severity {INFO, WARNING, ERROR}

    public static ReportDiagnostic error(String code, String message, String location) {
        return new ReportDiagnostic(Severity.ERROR, code, message, location);
    }

    @Override
    public String toString() {
        // " at location" is added only when a location is present, e.g. "ERROR x.y at body: text"
        // versus "ERROR x.y: text".
        return severity + " " + code + (location == null ? "" : " at " + location) + ": " + message;
    }
}
