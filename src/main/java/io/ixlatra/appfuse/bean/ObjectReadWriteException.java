package io.ixlatra.appfuse.bean;

/**
 * An object could not be read from, or written to, its serialized form.
 */
public class ObjectReadWriteException extends RuntimeException {

    public ObjectReadWriteException(Throwable cause) {
        super(cause);
    }
}
