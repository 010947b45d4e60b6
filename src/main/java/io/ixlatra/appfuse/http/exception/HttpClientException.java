package io.ixlatra.appfuse.http.exception;

import java.util.Optional;

/**
 * An HTTP call failed, either on this side or because the downstream service answered with an
 * error status (then the failure is carried and isDownstreamResponse is true).
 */
public class HttpClientException extends RuntimeException {
    private final int statusCode;
    private final transient DownstreamHttpFailure downstreamFailure;

    public HttpClientException(int statusCode, String message) {
        this(statusCode, message, (Throwable) null);
    }

    public HttpClientException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.downstreamFailure = null;
    }

    public HttpClientException(DownstreamHttpFailure downstreamFailure, String message) {
        super(message);
        this.statusCode = downstreamFailure.statusCode();
        this.downstreamFailure = downstreamFailure;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isDownstreamResponse() {
        return downstreamFailure != null;
    }

    public Optional<DownstreamHttpFailure> getDownstreamFailure() {
        return Optional.ofNullable(downstreamFailure);
    }
}
