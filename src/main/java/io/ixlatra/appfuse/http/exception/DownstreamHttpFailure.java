package io.ixlatra.appfuse.http.exception;

/**
 * What a downstream service answered with an error status: the service, the status, the request
 * path and the reason phrase.
 */
public record DownstreamHttpFailure(String serviceName, int statusCode, String target, String reason) {
}
