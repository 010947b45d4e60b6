package io.ixlatra.appfuse.file;

/**
 * A storage operation failed. Base of every storage error.
 */
public class FileStorageException extends RuntimeException {

    public FileStorageException(String message) {
        super(message);
    }

    public FileStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
