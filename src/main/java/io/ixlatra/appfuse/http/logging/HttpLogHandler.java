package io.ixlatra.appfuse.http.logging;

/**
 * Writes the request and response records that LoggingInterceptor builds.
 */
public interface HttpLogHandler {

    void handleRequest(HttpRequestLog requestLog);

    void handleResponse(HttpResponseLog responseLog);
}
