package io.ixlatra.appfuse.http.exception;

/**
 * The response carried no payload where one was expected (404).
 */
public class NotFoundException extends HttpClientException {

    public NotFoundException() {
        super(404, "The response has no content.");
    }
}
