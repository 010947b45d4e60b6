package io.ixlatra.appfuse.http.exception;

/**
 * The request could not be built or sent as given (400).
 */
public class BadRequestException extends HttpClientException {

    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
