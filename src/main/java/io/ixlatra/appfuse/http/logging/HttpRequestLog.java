package io.ixlatra.appfuse.http.logging;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One outgoing request as logged, with sensitive headers and fields already masked.
 */
@Value
@Builder
public class HttpRequestLog {
    Instant timestamp;
    String requestId;
    String method;
    String url;
    Map<String, String> headers;
    String body;
    boolean authenticated;
    boolean viaGateway;
    String gatewayUrl;
    String forwardedUrl;
}
