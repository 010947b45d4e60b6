package io.ixlatra.appfuse.http.logging;

import lombok.extern.slf4j.Slf4j;

/**
 * SLF4J-based log handler implementation.
 *
 * <p>Logs HTTP requests and responses using SLF4J logging framework.
 * Supports different log levels based on response status code.
 *
 * <p>Features:
 * <ul>
 *   <li>Configurable log level for requests and successful responses</li>
 *   <li>Error status (4xx/5xx) uses higher log level</li>
 *   <li>Performance duration logging</li>
 *   <li>Structured log format</li>
 * </ul>
 *
 */
@Slf4j
public class Slf4jLogHandler implements HttpLogHandler {

    /**
     * Log level for request logs (default: INFO).
     */
    private final LogLevel requestLogLevel;

    /**
     * Whether to include body in log output (default: false).
     */
    private final boolean includeBody;

    /**
     * Log level enum.
     */
    public enum LogLevel {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Create handler with default configuration.
     */
    public Slf4jLogHandler() {
        // INFO for requests and successful responses, and no body output.
        this(LogLevel.INFO, false);
    }

    /**
     * Create handler with custom request log level.
     *
     * @param requestLogLevel log level for requests
     */
    public Slf4jLogHandler(LogLevel requestLogLevel) {
        this(requestLogLevel, false);
    }

    /**
     * Create handler with full configuration.
     *
     * @param requestLogLevel log level for requests
     * @param includeBody whether to include body in log output
     */
    public Slf4jLogHandler(LogLevel requestLogLevel, boolean includeBody) {
        // requestLogLevel is also used for responses below 400. A null level makes logAtLevel
        // throw, which the callers catch and report.
        this.requestLogLevel = requestLogLevel;
        this.includeBody = includeBody;
    }

    @Override
    public void handleRequest(HttpRequestLog requestLog) {
        if (requestLog == null) {
            return;
        }

        // Catching here keeps formatting failures from reaching the interceptor.
        try {
            StringBuilder message = new StringBuilder();
            message.append("[Request] ")
                    .append(requestLog.getMethod())
                    .append(" ")
                    .append(requestLog.getUrl());

            // Add gateway info if present
            if (requestLog.isViaGateway()) {
                message.append(" via ").append(requestLog.getGatewayUrl());
            }

            // Add request ID
            message.append(" | RequestId: ").append(requestLog.getRequestId());

            // Add authentication info
            if (requestLog.isAuthenticated()) {
                message.append(" | Authenticated: true");
            }

            // Add body if included
            if (includeBody && requestLog.getBody() != null && !requestLog.getBody().isEmpty()) {
                // A body appears only when the interceptor captured it and includeBody is also
                // true here.
                message.append("\nBody: ").append(requestLog.getBody());
            }

            // Log at configured level
            logAtLevel(requestLogLevel, message.toString());

        } catch (Exception e) {
            log.error("Failed to log HTTP request", e);
        }
    }

    @Override
    public void handleResponse(HttpResponseLog responseLog) {
        if (responseLog == null) {
            return;
        }

        try {
            StringBuilder message = new StringBuilder();
            message.append("[Response] ")
                    .append(responseLog.getStatusCode())
                    .append(" ")
                    .append(responseLog.getReasonPhrase());

            // Add request ID
            message.append(" | RequestId: ").append(responseLog.getRequestId());

            // Add duration
            if (responseLog.getDurationMs() != null) {
                message.append(" | Duration: ").append(responseLog.getDurationMs()).append("ms");
            }

            // Add retry count if > 0
            if (responseLog.getRetryCount() > 0) {
                // Shown only when at least one retry happened.
                message.append(" | Retries: ").append(responseLog.getRetryCount());
            }

            // Add error info if present
            if (responseLog.isError()) {
                message.append(" | Error: ").append(responseLog.getErrorMessage());
            }

            // Add body if included
            if (includeBody && responseLog.getBody() != null && !responseLog.getBody().isEmpty()) {
                message.append("\nBody: ").append(responseLog.getBody());
            }

            // Determine log level based on status code
            LogLevel level = determineLogLevel(responseLog);
            // The level depends on the response; see determineLogLevel.
            logAtLevel(level, message.toString());

            // Log stack trace if present
            if (responseLog.isError() && responseLog.getStackTrace() != null) {
                // A separate ERROR entry after the main message, whatever level that used. It is
                // present only when the interceptor was built with includeStackTrace.
                log.error("Stack Trace:\n{}", responseLog.getStackTrace());
            }

        } catch (Exception e) {
            log.error("Failed to log HTTP response", e);
        }
    }

    /**
     * Determine log level based on response.
     *
     * <ul>
     *   <li>Error response (error=true) → ERROR</li>
     *   <li>5xx status → ERROR</li>
     *   <li>4xx status → WARN</li>
     *   <li>other status → configured level</li>
     * </ul>
     *
     * @param responseLog response log
     * @return log level
     */
    private LogLevel determineLogLevel(HttpResponseLog responseLog) {
        // Error exception
        if (responseLog.isError()) {
            // Checked before the status, so an error log is ERROR even if its code is below 500.
            return LogLevel.ERROR;
        }

        // Ranges: 500 and up give ERROR, 400–499 give WARN, and anything lower, including 1xx,
        // falls back to requestLogLevel.
        int statusCode = responseLog.getStatusCode();

        // 5xx server error
        if (statusCode >= 500) {
            return LogLevel.ERROR;
        }

        // 4xx client error
        if (statusCode >= 400) {
            return LogLevel.WARN;
        }

        // Success (2xx, 3xx)
        return requestLogLevel;
    }

    /**
     * Log at specified level.
     *
     * @param level log level
     * @param message log message
     */
    private void logAtLevel(LogLevel level, String message) {
        // Every constant has a case, so a non-null level logs exactly once; a null level throws
        // NullPointerException from the switch.
        switch (level) {
            case TRACE:
                log.trace(message);
                break;
            case DEBUG:
                log.debug(message);
                break;
            case INFO:
                log.info(message);
                break;
            case WARN:
                log.warn(message);
                break;
            case ERROR:
                log.error(message);
                break;
        }
    }
}
