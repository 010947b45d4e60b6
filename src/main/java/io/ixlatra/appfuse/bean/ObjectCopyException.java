package io.ixlatra.appfuse.bean;

/**
 * A value could not be copied between objects.
 */
public class ObjectCopyException extends RuntimeException {

    public ObjectCopyException(String message) {
        super(message);
    }

    public ObjectCopyException(String message, Throwable cause) {
        super(message, cause);
    }
}
