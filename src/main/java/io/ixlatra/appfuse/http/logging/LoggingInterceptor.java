/*
 * Turns the request hooks into log records and passes them to an HttpLogHandler. beforeRequest
 * records a start time, then builds, stores and logs a masked request record. afterResponse and
 * onError read that start time back from the same InterceptorContext to work out the duration,
 * then log a response record. For an accurate duration, beforeRequest must run first on the same
 * context; otherwise the duration is null. Every hook catches its own exceptions, so a logging
 * failure is reported through log.error and never reaches the caller of the HTTP request.
 */
package io.ixlatra.appfuse.http.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Logging interceptor for HTTP requests and responses.
 *
 * <p>This interceptor provides automatic HTTP request/response logging with:
 * <ul>
 *   <li>Request logging (before)</li>
 *   <li>Response logging (after)</li>
 *   <li>Error logging (on error)</li>
 *   <li>Sensitive data masking</li>
 *   <li>Performance measurement</li>
 *   <li>Gateway detection</li>
 * </ul>
 *
 * <p>Custom configuration:
 * <pre>{@code
 * LoggingInterceptor interceptor = LoggingInterceptor.builder()
 *     .logHandler(new Slf4jLogHandler(LogLevel.DEBUG))
 *     .includeRequestBody(true)
 *     .includeResponseBody(true)
 *     .build();
 * }</pre>
 *
 */
@Slf4j
public class LoggingInterceptor implements HttpClientInterceptor {

    /**
     * Context keys shared between hooks: beforeRequest writes both, and afterResponse and onError
     * read the start time back.
     */
    private static final String START_TIME_KEY = "startTime";
    private static final String REQUEST_LOG_KEY = "requestLog";

    private final HttpLogHandler logHandler;
    private final SensitiveDataMasker masker;
    /**
     * When enabled, the body is read in full, and non-repeatable entities are buffered and
     * replaced on the message before logging.
     */
    private final boolean includeRequestBody;
    private final boolean includeResponseBody;
    private final boolean includeStackTrace;

    /**
     * Create interceptor with default configuration.
     */
    public LoggingInterceptor() {
        // Defaults are an INFO-level Slf4jLogHandler and a masker with only its built-in rules,
        // with no bodies and no stack traces logged.
        this(new Slf4jLogHandler(), new SensitiveDataMasker(), false, false, false);
    }

    /**
     * Create interceptor with custom log handler.
     *
     * @param logHandler log handler implementation
     */
    public LoggingInterceptor(HttpLogHandler logHandler) {
        this(logHandler, new SensitiveDataMasker(), false, false, false);
    }

    /**
     * Create interceptor with full configuration.
     *
     * @param logHandler log handler implementation
     * @param masker sensitive data masker
     * @param includeRequestBody include request body in log
     * @param includeResponseBody include response body in log
     * @param includeStackTrace include stack trace in error log
     */
    public LoggingInterceptor(HttpLogHandler logHandler,
                             SensitiveDataMasker masker,
                             boolean includeRequestBody,
                             boolean includeResponseBody,
                             boolean includeStackTrace) {
        // Stored as given, with no null checks on the handler or masker.
        this.logHandler = logHandler;
        this.masker = masker;
        this.includeRequestBody = includeRequestBody;
        this.includeResponseBody = includeResponseBody;
        this.includeStackTrace = includeStackTrace;
    }

    @Override
    public void beforeRequest(InterceptorContext context, ClassicHttpRequest request) {
        // Nothing thrown here reaches the request, so a broken handler or masker cannot stop the
        // call.
        try {
            // Record start time
            context.put(START_TIME_KEY, System.currentTimeMillis());

            // Build request log
            HttpRequestLog requestLog = buildRequestLog(context, request);
            // Stored on the context so later hooks on the same request can read it.
            context.put(REQUEST_LOG_KEY, requestLog);

            // Log request
            logHandler.handleRequest(requestLog);

        } catch (Exception e) {
            log.error("Failed to log HTTP request", e);
        }
    }

    @Override
    public void afterResponse(InterceptorContext context,
                            ClassicHttpRequest request,
                            ClassicHttpResponse response) {
        try {
            // Calculate duration
            Long startTime = context.get(START_TIME_KEY, Long.class);
            // Wall-clock difference in milliseconds: a start of 1000 and a now of 1250 gives 250.
            // If beforeRequest never stored a start time, the result is null, and the shown
            // Slf4jLogHandler then omits the Duration part.
            Long durationMs = startTime != null ? System.currentTimeMillis() - startTime : null;

            // Build response log
            HttpResponseLog responseLog = buildResponseLog(context, response, durationMs, null);

            // Log response
            logHandler.handleResponse(responseLog);

        } catch (Exception e) {
            log.error("Failed to log HTTP response", e);
        }
    }

    @Override
    public void onError(InterceptorContext context,
                       ClassicHttpRequest request,
                       Throwable error) {
        try {
            // Calculate duration
            Long startTime = context.get(START_TIME_KEY, Long.class);
            Long durationMs = startTime != null ? System.currentTimeMillis() - startTime : null;

            // Build error response log
            HttpResponseLog responseLog = buildErrorResponseLog(context, error, durationMs);

            // Log error
            logHandler.handleResponse(responseLog);

        } catch (Exception e) {
            log.error("Failed to log HTTP error", e);
        }
    }

    /**
     * Build request log.
     */
    private HttpRequestLog buildRequestLog(InterceptorContext context, ClassicHttpRequest request) {
        // Any failure here yields null, which is still stored in the context and passed to the
        // handler; the shown Slf4jLogHandler ignores null records.
        try {
            // Extract request info
            String method = request.getMethod();
            // This may be a path rather than an absolute URI, which matters for the gateway URL
            // below.
            String url = request.getRequestUri();

            // Extract headers
            Map<String, String> headers = extractHeaders(request);

            // Mask sensitive headers
            Map<String, String> maskedHeaders = masker.maskHeaders(headers);

            // Extract body if needed
            String body = null;
            // The masker's JSON rules are applied to any body, whatever its content type.
            if (includeRequestBody) {
                body = extractBody(request);
                if (body != null) {
                    body = masker.maskJson(body);
                }
            }

            // Check authentication
            boolean authenticated = request.containsHeader("Authorization");

            // Check gateway
            boolean viaGateway = request.containsHeader("Forwarded-URL");
            // Lookups here ask the request itself, which matches header names regardless of
            // case.
            String forwardedUrl = viaGateway ? request.getLastHeader("Forwarded-URL").getValue() : null;
            String gatewayUrl = null;
            if (viaGateway) {
                try {
                    URI requestUri = URI.create(url);
                    URL requestUrl = requestUri.toURL();
                    gatewayUrl = requestUrl.getProtocol() + "://" + requestUrl.getHost();
                    if (requestUrl.getPort() != -1) {
                        gatewayUrl += ":" + requestUrl.getPort();
                    }
                } catch (Exception e) {
                    log.debug("Failed to extract gateway URL", e);
                }
            }

            // Headers go in masked, but the URL and the Forwarded-URL value go in unmasked.
            return HttpRequestLog.builder()
                    .timestamp(Instant.now())
                    .requestId(context.getRequestId())
                    .method(method)
                    .url(url)
                    .headers(maskedHeaders)
                    .body(body)
                    .authenticated(authenticated)
                    .viaGateway(viaGateway)
                    .gatewayUrl(gatewayUrl)
                    .forwardedUrl(forwardedUrl)
                    .build();

        } catch (Exception e) {
            log.error("Failed to build request log", e);
            return null;
        }
    }

    /**
     * Build response log.
     */
    private HttpResponseLog buildResponseLog(InterceptorContext context,
                                            ClassicHttpResponse response,
                                            Long durationMs,
                                            Throwable error) {
        // Any failure, including in extractBody or masking, yields a null record instead of
        // propagating.
        try {
            // Extract response info
            int statusCode = response.getCode();
            String reasonPhrase = response.getReasonPhrase();

            // Extract headers
            Map<String, String> headers = extractHeaders(response);

            // Extract body if needed
            String body = null;
            if (includeResponseBody) {
                body = extractBody(response);
                if (body != null) {
                    body = masker.maskJson(body);
                }
            }

            // Response headers are masked here, so Set-Cookie and similar values are hidden just
            // like the request's.
            return HttpResponseLog.builder()
                    .timestamp(Instant.now())
                    .requestId(context.getRequestId())
                    .statusCode(statusCode)
                    .reasonPhrase(reasonPhrase)
                    .headers(masker.maskHeaders(headers))
                    .body(body)
                    .durationMs(durationMs)
                    .retryCount(context.getRetryCount())
                    .error(error != null)
                    .errorType(error != null ? error.getClass().getSimpleName() : null)
                    .errorMessage(error != null ? error.getMessage() : null)
                    .stackTrace(includeStackTrace && error != null ? getStackTrace(error) : null)
                    .build();

        } catch (Exception e) {
            log.error("Failed to build response log", e);
            return null;
        }
    }

    /**
     * Build error response log.
     */
    private HttpResponseLog buildErrorResponseLog(InterceptorContext context,
                                                  Throwable error,
                                                  Long durationMs) {
        // Status 500 and reason "Error" are fixed values, not anything received from a server.
        // error=true makes the shown Slf4jLogHandler log this at ERROR, and getMessage may be
        // null.
        return HttpResponseLog.builder()
                .timestamp(Instant.now())
                .requestId(context.getRequestId())
                .statusCode(500)  // Internal error
                .reasonPhrase("Error")
                .headers(new HashMap<>())
                .body(null)
                .durationMs(durationMs)
                .retryCount(context.getRetryCount())
                .error(true)
                .errorType(error.getClass().getSimpleName())
                .errorMessage(error.getMessage())
                .stackTrace(includeStackTrace ? getStackTrace(error) : null)
                .build();
    }

    /**
     * Extract headers from request.
     */
    private Map<String, String> extractHeaders(ClassicHttpRequest request) {
        // Keyed by the exact header name: a repeated header keeps only its last value, so of two
        // Set-Cookie headers only the second is logged.
        Map<String, String> headers = new HashMap<>();
        for (Header header : request.getHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    /**
     * Extract headers from response.
     */
    private Map<String, String> extractHeaders(ClassicHttpResponse response) {
        // Same collapsing of repeated names as the request variant.
        Map<String, String> headers = new HashMap<>();
        for (Header header : response.getHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    /**
     * Extract body from entity.
     */
    private String extractBody(HttpEntityContainer message) {
        // A message without an entity yields a null body, which skips masking and leaves the body
        // out of the record.
        HttpEntity entity = message.getEntity();
        if (entity == null) {
            return null;
        }

        try {
            // A non-repeatable entity is buffered and put back on the message first, so the
            // caller can still read it after it is logged.
            if (!entity.isRepeatable()) {
                // Buffering reads the whole stream into memory; the message then holds the
                // buffered copy, so downstream code reads the same bytes again.
                entity = new BufferedHttpEntity(entity);
                message.setEntity(entity);
            }
            // Reads the whole content. UTF-8 applies only when the entity declares no charset.
            return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.debug("Failed to extract body", e);
            // A marker string rather than null, so it still passes through maskJson and appears as
            // the logged body.
            return "[Failed to extract body: " + e.getMessage() + "]";
        }
    }

    /**
     * Get stack trace as string.
     */
    private String getStackTrace(Throwable throwable) {
        // printStackTrace writes the full trace, including causes, into the in-memory writer.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Create builder.
     */
    public static LoggingInterceptorBuilder builder() {
        return new LoggingInterceptorBuilder();
    }

    /**
     * Builder for LoggingInterceptor.
     */
    public static class LoggingInterceptorBuilder {
        /**
         * These defaults match the no-argument constructor.
         */
        private HttpLogHandler logHandler = new Slf4jLogHandler();
        private SensitiveDataMasker masker = new SensitiveDataMasker();
        private boolean includeRequestBody = false;
        private boolean includeResponseBody = false;
        private boolean includeStackTrace = false;

        /**
         * Each setter returns this so calls can be chained before build().
         */
        public LoggingInterceptorBuilder logHandler(HttpLogHandler logHandler) {
            this.logHandler = logHandler;
            return this;
        }

        public LoggingInterceptorBuilder masker(SensitiveDataMasker masker) {
            this.masker = masker;
            return this;
        }

        public LoggingInterceptorBuilder includeRequestBody(boolean include) {
            this.includeRequestBody = include;
            return this;
        }

        public LoggingInterceptorBuilder includeResponseBody(boolean include) {
            this.includeResponseBody = include;
            return this;
        }

        public LoggingInterceptorBuilder includeStackTrace(boolean include) {
            this.includeStackTrace = include;
            return this;
        }

        public LoggingInterceptor build() {
            // Each call creates a new interceptor, but repeated builds share the same masker
            // instance, so sensitive names added to it later apply to all of them.
            return new LoggingInterceptor(logHandler, masker, includeRequestBody,
                    includeResponseBody, includeStackTrace);
        }
    }
}
