package io.ixlatra.appfuse.http.exception;

/**
 * Decides which statuses are errors and turns a downstream failure into the exception thrown to
 * the caller.
 */
public class HttpExceptionMapper {

    /**
     * @return true for 4xx and 5xx statuses
     */
    public static boolean isError(int statusCode) {
        return statusCode >= 400;
    }

    public HttpClientException mapDownstream(DownstreamHttpFailure failure, String message) {
        return new HttpClientException(failure, message);
    }
}
