package io.ixlatra.appfuse.file;

/**
 * Exception thrown when a file exceeds the maximum allowed size.
 * <p>
 * Carries the actual and maximum sizes when known ({@code -1} otherwise).
 */
public class FileTooLargeException extends FileStorageException {

    /**
     * Both sizes are -1 when built from a message alone.
     */
    private final long fileSize;
    private final long maxSize;

    /**
     * Creates a new file size exception with the specified message.
     *
     * @param message the detail message
     */
    public FileTooLargeException(final String message) {
        super(message);
        this.fileSize = -1;
        this.maxSize = -1;
    }

    /**
     * Creates a new file size exception with sizes for detailed message.
     *
     * @param fileSize the actual file size in bytes
     * @param maxSize  the maximum allowed size in bytes
     */
    public FileTooLargeException(final long fileSize, final long maxSize) {
        super(buildMessage(fileSize, maxSize));
        this.fileSize = fileSize;
        this.maxSize = maxSize;
    }

    /**
     * Creates a new file size exception with custom message and sizes.
     *
     * @param message  the detail message
     * @param fileSize the actual file size in bytes
     * @param maxSize  the maximum allowed size in bytes
     */
    public FileTooLargeException(final String message, final long fileSize, final long maxSize) {
        super(message);
        this.fileSize = fileSize;
        this.maxSize = maxSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getMaxSize() {
        return maxSize;
    }

    private static String buildMessage(final long fileSize, final long maxSize) {
        return String.format("File size %s exceeds the maximum allowed size %s",
                formatSize(fileSize), formatSize(maxSize));
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB". Negative sizes,
     * including -1, print "unknown".
     */
    private static String formatSize(final long bytes) {
        if (bytes < 0) {
            return "unknown";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1f KB", bytes / 1024.0);
        }
        // 1024*1024*1024 is 1,073,741,824, which is within int range, so the int product does not
        // overflow before it is compared with the long.
        if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
