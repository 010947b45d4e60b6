package io.ixlatra.appfuse.file;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Generates unique file identifiers.
 * <p>
 * Format: {@code yyyy-mm-dd/hh/uuid}
 */
public class FileIdGenerator {

    /**
     * DateTimeFormatter is immutable, so one static instance serves all threads. HH is the 24-hour
     * clock.
     */
    private static final DateTimeFormatter DATE_PATH_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd/HH");

    /**
     * Generates a unique file ID.
     *
     * @param originalFilename original filename (not used in the identifier)
     * @return unique file identifier
     */
    public String generateId(final String originalFilename) {
        return generate(originalFilename);
    }

    /**
     * Generates a unique file ID with custom date.
     *
     * @param originalFilename original filename (not used in the identifier)
     * @param dateTime         date/time for path generation
     * @return unique file identifier
     */
    public String generateId(final String originalFilename, final LocalDateTime dateTime) {
        return generate(originalFilename, dateTime);
    }

    /**
     * Generates a unique file ID (static method).
     *
     * @param originalFilename original filename (not used in the identifier)
     * @return unique file identifier
     */
    public static String generate(final String originalFilename) {
        // now() uses the JVM default time zone, so the date path follows the server clock.
        return generate(originalFilename, LocalDateTime.now());
    }

    /**
     * Generates a unique file ID with custom date (static method).
     *
     * @param originalFilename original filename (not used in the identifier)
     * @param dateTime         date/time for path generation
     * @return unique file identifier (without partition)
     */
    public static String generate(final String originalFilename, final LocalDateTime dateTime) {
        // The result is a 13-char date path, a slash and a 36-char UUID: 50 chars in three
        // segments. originalFilename has no effect on it.
        final String datePath = dateTime.format(DATE_PATH_FORMATTER);
        final String uuid = UUID.randomUUID().toString();

        return datePath + "/" + uuid;
    }

    /**
     * Extracts date path from file ID.
     * <p>
     * Example: {@code yyyy-mm-dd/hh/uuid} returns {@code yyyy-mm-dd/hh}
     *
     * @param fileId file identifier
     * @return date path portion or empty string
     */
    public static String extractDatePath(final String fileId) {
        if (fileId == null) {
            return "";
        }
        final int lastSlash = fileId.lastIndexOf('/');
        // Because the test is lastSlash > 0, an id whose only slash is the leading one also
        // returns "".
        return lastSlash > 0 ? fileId.substring(0, lastSlash) : "";
    }

    /**
     * Extracts the filename portion (UUID) from file ID.
     * <p>
     * Example: {@code yyyy-mm-dd/hh/uuid.jpg} returns {@code uuid.jpg}
     *
     * @param fileId file identifier
     * @return filename portion
     */
    public static String extractFilename(final String fileId) {
        if (fileId == null) return "";
        final int lastSlash = fileId.lastIndexOf('/');
        // With no slash, the whole id is returned.
        return lastSlash >= 0 ? fileId.substring(lastSlash + 1) : fileId;
    }
}
