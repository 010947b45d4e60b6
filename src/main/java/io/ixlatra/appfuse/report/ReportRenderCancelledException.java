package io.ixlatra.appfuse.report;

/**
 * Rendering stopped because the caller's cancel condition became true.
 */
public class ReportRenderCancelledException extends RuntimeException {

    public ReportRenderCancelledException(String message) {
        super(message);
    }

    public ReportRenderCancelledException(String message, Throwable cause) {
        super(message, cause);
    }
}
