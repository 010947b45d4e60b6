package io.ixlatra.appfuse.document;

/**
 * A Word document could not be read, changed or written.
 */
public class DocumentException extends RuntimeException {

    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
