package io.ixlatra.appfuse.file;

/**
 * A partition or file id is not a safe storage key.
 */
public class InvalidStorageKeyException extends RuntimeException {

    public InvalidStorageKeyException(String message) {
        super(message);
    }
}
