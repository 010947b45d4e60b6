/*
 * Unchecked exception for failed almanac requests and for missing or unavailable almanac data.
 */
package io.ixlatra.appfuse.almanac;

public class AlmanacException extends RuntimeException {

    public AlmanacException(String message) {
        super(message);
    }

    public AlmanacException(String message, Throwable cause) {
        super(message, cause);
    }
}
