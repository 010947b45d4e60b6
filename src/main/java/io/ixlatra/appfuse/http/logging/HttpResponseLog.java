package io.ixlatra.appfuse.http.logging;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One response, or the failure of a request, as logged.
 */
@Value
@Builder
public class HttpResponseLog {
    Instant timestamp;
    String requestId;
    int statusCode;
    String reasonPhrase;
    Map<String, String> headers;
    String body;
    Long durationMs;
    int retryCount;
    boolean error;
    String errorType;
    String errorMessage;
    String stackTrace;
}
