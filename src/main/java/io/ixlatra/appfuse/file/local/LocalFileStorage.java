/*
 * Stores files on the local disk under a base directory, either directly through store or through
 * a staging flow. In the staging flow, prepareStaging writes a .meta file under
 * staging/{partition}/{date}/ and completeStagingUpload writes the matching .bin. persist then
 * moves the .bin into files/{partition}/ under a generated id and writes fresh metadata beside it.
 * Every path is built by resolveWithin, which checks partition and id through StorageKeys and
 * rejects results that normalize outside the partition root. Metadata is a small key=value text
 * file with a URL-encoded filename, and openRange serves byte ranges through BoundedInputStream.
 */
package io.ixlatra.appfuse.file.local;

import io.ixlatra.appfuse.file.FileIdGenerator;
import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.file.FileStorageException;
import io.ixlatra.appfuse.file.FileTooLargeException;
import io.ixlatra.appfuse.file.InvalidStorageKeyException;
import io.ixlatra.appfuse.file.RangeSupport;
import io.ixlatra.appfuse.file.StorageKeys;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local filesystem implementation of FileStorage.
 * <p>
 * Provides file storage on the local filesystem with support for
 * partitioning and staging operations.
 * <p>
 * Directory structure:
 * <pre>
 * {basePath}/
 * ├── staging/{partition}/{date}/
 * │   ├── {uuid}.bin
 * │   └── {uuid}.meta
 * └── files/{partition}/
 *     └── {fileId}
 * </pre>
 *
 */
public class LocalFileStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(LocalFileStorage.class);

    private static final String STAGING_DIR = "staging";
    private static final String FILES_DIR = "files";
    /**
     * Keys written by buildMetadata and matched by parseMetadata; renaming one makes that key
     * unreadable in .meta files already on disk.
     */
    private static final String META_ORIGINAL_FILENAME = "original-filename";
    private static final String META_CONTENT_TYPE = "content-type";
    private static final String META_SIZE = "size";

    private final Path basePath;
    /**
     * Limit applied by validateFileSize to the declared size; zero or a negative value turns the
     * check off, and the builder leaves it at zero unless set.
     */
    private final long maxFileSize;
    private final FileIdGenerator idGenerator;

    /**
     * basePath must be set on the builder or construction fails with a NullPointerException; a
     * missing id generator falls back to a default FileIdGenerator.
     */
    private LocalFileStorage(Builder builder) {
        this.basePath = Objects.requireNonNull(builder.basePath, "basePath is required");
        this.maxFileSize = builder.maxFileSize;
        this.idGenerator = builder.idGenerator != null ? builder.idGenerator : new FileIdGenerator();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public StagingUploadInfo prepareStaging(String partition, String filename, String contentType, long size) {
        validateFileSize(size);
        // LocalDate.now uses the system default time zone, so the dated folder follows the host
        // clock.
        String date = LocalDate.now().toString();
        String uuid = UUID.randomUUID().toString();
        // The slash makes the date a directory level once resolveStagingFile resolves the tempId,
        // grouping staged uploads by day.
        String tempId = date + "/" + uuid;

        try {
            Path dir = getStagingPath(partition, date);
            Files.createDirectories(dir);
            Path metaPath = dir.resolve(uuid + ".meta");
            Files.writeString(metaPath, buildMetadata(filename, contentType, size));
            log.debug("Prepared staging upload: partition={}, tempId={}, filename={}", partition, tempId, filename);
            return StagingUploadInfo.applicationUpload(tempId, filename, contentType, size);
        } catch (IOException e) {
            log.error("Failed to prepare staging: partition={}, filename={}", partition, filename, e);
            throw new FileStorageException("Failed to prepare staging", e);
        }
    }

    @Override
    public void completeStagingUpload(String partition, String tempId, InputStream content, long size) {
        Path binPath = resolveStagingFile(partition, tempId, ".bin");
        Path metaPath = resolveStagingFile(partition, tempId, ".meta");

        // A .bin is accepted only after prepareStaging has written its .meta, so an unknown or
        // cleaned-up tempId is rejected before anything is written.
        if (!Files.exists(metaPath)) {
            throw new IllegalArgumentException("Staging upload not prepared or expired: " + tempId);
        }

        try {
            Files.createDirectories(binPath.getParent());
            // Default open options create or truncate, so a second upload for the same tempId
            // replaces the earlier bytes.
            try (OutputStream out = Files.newOutputStream(binPath)) {
                content.transferTo(out);
            }
            log.debug("Completed staging upload: partition={}, tempId={}, size={}", partition, tempId, size);
        } catch (IOException e) {
            log.error("Failed to complete staging upload: partition={}, tempId={}", partition, tempId, e);
            throw new FileStorageException("Failed to complete staging upload", e);
        }
    }

    @Override
    public Optional<FileMetadata> getStagedMetadata(String partition, String tempId) {
        try {
            Path metaPath = resolveStagingFile(partition, tempId, ".meta");
            Path binPath = resolveStagingFile(partition, tempId, ".bin");

            if (!Files.exists(metaPath) || !Files.exists(binPath)) {
                return Optional.empty();
            }

            return parseMetadata(Files.readString(metaPath));
        } catch (IOException e) {
            log.warn("Failed to read staging metadata: partition={}, tempId={}", partition, tempId, e);
            return Optional.empty();
        }
    }

    @Override
    public InputStream getStagedInputStream(String partition, String tempId) throws FileNotFoundException {
        Path binPath = resolveStagingFile(partition, tempId, ".bin");

        if (!Files.exists(binPath)) {
            throw new FileNotFoundException("Staging file not found: " + tempId);
        }

        try {
            log.debug("Opening staged file stream: partition={}, tempId={}", partition, tempId);
            return Files.newInputStream(binPath, StandardOpenOption.READ);
        } catch (IOException e) {
            log.error("Failed to open staging file stream: partition={}, tempId={}", partition, tempId, e);
            throw new FileStorageException("Failed to open staging file stream", e);
        }
    }

    @Override
    public boolean existsStaged(String partition, String tempId) {
        Path binPath = resolveStagingFile(partition, tempId, ".bin");
        return Files.exists(binPath);
    }

    @Override
    public void deleteStaged(String partition, String tempId) {
        try {
            Path binPath = resolveStagingFile(partition, tempId, ".bin");
            Path metaPath = resolveStagingFile(partition, tempId, ".meta");

            Files.deleteIfExists(binPath);
            Files.deleteIfExists(metaPath);
            log.debug("Deleted staging file: partition={}, tempId={}", partition, tempId);
        } catch (IOException e) {
            log.warn("Failed to delete staging file: partition={}, tempId={}", partition, tempId, e);
        }
    }

    @Override
    public String persist(String partition, String tempId) {
        Path binPath = resolveStagingFile(partition, tempId, ".bin");
        Path metaPath = resolveStagingFile(partition, tempId, ".meta");

        if (!Files.exists(binPath)) {
            throw new IllegalArgumentException("Staging file not found: " + tempId);
        }

        try {
            FileMetadata metadata = parseMetadata(Files.readString(metaPath))
                    .orElseThrow(() -> new IllegalArgumentException("Invalid staging metadata: " + tempId));
            String fileId = idGenerator.generateId(metadata.name());

            Path targetFullPath = resolvePath(partition, fileId);
            Files.createDirectories(targetFullPath.getParent());
            // REPLACE_EXISTING lets the move overwrite a stored file that already has the same
            // generated id. If a later step fails, the bytes are already in the files area.
            Files.move(binPath, targetFullPath, StandardCopyOption.REPLACE_EXISTING);

            // Metadata sits next to the data file as {fileId}.meta, the same layout store,
            // getMetadata and delete expect.
            Path targetMetaPath = Path.of(targetFullPath + ".meta");
            // Written from parsed values rather than copied, so the content type is normalized
            // again and the filename re-encoded.
            Files.writeString(targetMetaPath, buildMetadata(metadata.name(), metadata.contentType(), metadata.size()));
            Files.deleteIfExists(metaPath);

            log.debug("Persisted file: partition={}, tempId={} -> fileId={}", partition, tempId, fileId);
            return fileId;
        } catch (IOException e) {
            log.error("Failed to persist file: partition={}, tempId={}", partition, tempId, e);
            throw new FileStorageException("Failed to persist file", e);
        }
    }

    @Override
    public String store(String partition, String filename, InputStream content, String contentType, long size) {
        validateFileSize(size);

        try {
            String fileId = idGenerator.generateId(filename);
            Path fullPath = resolvePath(partition, fileId);
            Files.createDirectories(fullPath.getParent());

            try (OutputStream out = Files.newOutputStream(fullPath)) {
                content.transferTo(out);
            }

            Path metaPath = Path.of(fullPath + ".meta");
            Files.writeString(metaPath, buildMetadata(filename, contentType, size));

            log.debug("Stored file: partition={}, fileId={}, size={}", partition, fileId, size);
            return fileId;
        } catch (IOException e) {
            log.error("Failed to store file: partition={}, filename={}", partition, filename, e);
            throw new FileStorageException("Failed to store file", e);
        }
    }

    @Override
    public Optional<FileMetadata> getMetadata(String partition, String fileId) {
        try {
            Path fullPath = resolvePath(partition, fileId);
            Path metaPath = Path.of(fullPath + ".meta");

            if (!Files.exists(fullPath)) {
                return Optional.empty();
            }
            if (!Files.exists(metaPath)) {
                return Optional.empty();
            }

            return parseMetadata(Files.readString(metaPath));
        } catch (IOException e) {
            log.warn("Failed to read file metadata: partition={}, fileId={}", partition, fileId, e);
            return Optional.empty();
        }
    }

    @Override
    public InputStream getInputStream(String partition, String fileId) throws FileNotFoundException {
        Path fullPath = resolvePath(partition, fileId);

        if (!Files.exists(fullPath)) {
            throw new FileNotFoundException("File not found: " + fileId);
        }

        try {
            log.debug("Opening file stream: partition={}, fileId={}", partition, fileId);
            return Files.newInputStream(fullPath, StandardOpenOption.READ);
        } catch (IOException e) {
            log.error("Failed to open file stream: partition={}, fileId={}", partition, fileId, e);
            throw new FileStorageException("Failed to open file stream", e);
        }
    }

    @Override
    public RangeSupport rangeSupport() {
        return RangeSupport.NATIVE;
    }

    @Override
    public InputStream openRange(String partition, String fileId, long offset, long length)
            throws FileNotFoundException {
        if (offset < 0 || length <= 0) {
            throw new IllegalArgumentException("Invalid range: offset=" + offset + ", length=" + length);
        }
        Path fullPath = resolvePath(partition, fileId);
        FileChannel channel;
        try {
            // A missing file is detected from the open itself and mapped to FileNotFoundException,
            // with no separate existence check.
            channel = FileChannel.open(fullPath, StandardOpenOption.READ);
        } catch (NoSuchFileException e) {
            throw new FileNotFoundException("File not found: " + fileId);
        } catch (IOException e) {
            log.error("Failed to open file range: partition={}, fileId={}", partition, fileId, e);
            throw new FileStorageException("Failed to open file range", e);
        }
        try {
            channel.position(offset);
        } catch (IOException e) {
            // The channel is closed before rethrowing because no stream has been handed out to own
            // it yet.
            closeQuietly(channel);
            throw new FileStorageException("Failed to position file range", e);
        }
        log.debug("Opening file range: partition={}, fileId={}, offset={}, length={}",
                partition, fileId, offset, length);
        return new BoundedInputStream(Channels.newInputStream(channel), length);
    }

    /**
     * Used only on an error path, so a close failure must not replace the exception being thrown.
     */
    private static void closeQuietly(FileChannel channel) {
        try {
            channel.close();
        } catch (IOException suppressed) {
            // Ignored: the primary failure has already been captured.
        }
    }

    /** Stream wrapper that stops after a fixed number of byte (not character) values. */
    private static final class BoundedInputStream extends FilterInputStream {

        /**
         * Bytes still allowed; starts at the range length and only decreases.
         */
        private long remaining;

        BoundedInputStream(InputStream in, long limit) {
            super(in);
            this.remaining = limit;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // End of stream (-1) leaves the count untouched.
            int b = super.read();
            if (b >= 0) {
                remaining -= 1;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // The minimum is never larger than len, so the cast to int cannot overflow; with
            // remaining 10 and len 4096 at most 10 bytes are read.
            int n = super.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Zero or negative requests skip nothing, and a skip never goes past the remaining
            // range.
            if (n <= 0) {
                return 0;
            }
            long skipped = super.skip(Math.min(n, remaining));
            remaining -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            // Caps the reported count at the range so callers never expect bytes beyond it.
            return (int) Math.min(super.available(), remaining);
        }
    }

    @Override
    public boolean exists(String partition, String fileId) {
        Path fullPath = resolvePath(partition, fileId);
        return Files.exists(fullPath);
    }

    @Override
    public void delete(String partition, String fileId) {
        try {
            Path fullPath = resolvePath(partition, fileId);
            Path metaPath = Path.of(fullPath + ".meta");

            boolean deleted = Files.deleteIfExists(fullPath);
            Files.deleteIfExists(metaPath);

            if (deleted) {
                log.debug("Deleted file: partition={}, fileId={}", partition, fileId);
            }

            // An empty fileId makes resolvePath return the partition root itself, which serves as
            // the point where pruning stops.
            tryDeleteEmptyParents(fullPath.getParent(), resolvePath(partition, ""));
        } catch (IOException e) {
            log.warn("Failed to delete file: partition={}, fileId={}", partition, fileId, e);
        }
    }

    @Override
    public String getUrl(String partition, String fileId) {
        throw new UnsupportedOperationException(
                "LocalFileStorage does not support URL access. " +
                "File downloads should be implemented by business layer controllers " +
                "for proper access control."
        );
    }

    @Override
    public String getStorageType() {
        return "local";
    }

    // ===== Private helper methods =====

    private Path getStagingPath(String partition, String date) {
        // The date is passed through StorageKeys.requireId like any other id before it becomes a
        // directory name.
        return resolveWithin(STAGING_DIR, partition, StorageKeys.requireId(date));
    }

    private Path resolveStagingFile(String partition, String tempId, String suffix) {
        return resolveWithin(STAGING_DIR, partition, StorageKeys.requireId(tempId) + suffix);
    }

    /**
     * An empty fileId skips id validation and yields the partition root; in this class only delete
     * relies on that.
     */
    private Path resolvePath(String partition, String fileId) {
        return fileId.isEmpty()
                ? resolveWithin(FILES_DIR, partition, null)
                : resolveWithin(FILES_DIR, partition, StorageKeys.requireId(fileId));
    }

    /**
     * The root is made absolute and normalized first so that startsWith compares like with like.
     * For relative "../x", files/p/../x normalizes to files/x, which is outside files/p and is
     * rejected; "." normalizes to the root itself and is rejected as well.
     */
    private Path resolveWithin(String area, String partition, String relative) {
        Path partitionRoot = basePath.resolve(area)
                .resolve(StorageKeys.requirePartition(partition))
                .toAbsolutePath()
                .normalize();
        if (relative == null) {
            return partitionRoot;
        }

        Path resolved = partitionRoot.resolve(relative).normalize();
        if (!resolved.startsWith(partitionRoot) || resolved.equals(partitionRoot)) {
            throw new InvalidStorageKeyException("Storage identifier escapes its partition");
        }
        return resolved;
    }

    /**
     * Only the filename is URL-encoded, so a line break inside it cannot start a new metadata
     * line; "a b.txt" is stored as "original-filename=a+b.txt".
     */
    private String buildMetadata(String filename, String contentType, long size) {
        return META_ORIGINAL_FILENAME + "=" + encodeMetadataValue(filename) + "\n"
                + META_CONTENT_TYPE + "=" + normalizeContentType(contentType) + "\n"
                + META_SIZE + "=" + size + "\n";
    }

    /**
     * Splits on any line-break style, skips lines with no '=' or with '=' first, and ignores
     * unknown keys. When a key repeats, the later value wins. Content type defaults to
     * application/octet-stream and size to 0; without a filename line the result is empty.
     */
    private Optional<FileMetadata> parseMetadata(String content) {
        String filename = null;
        String contentType = "application/octet-stream";
        long size = 0L;

        for (String line : content.split("\\R")) {
            int separator = line.indexOf('=');
            if (separator <= 0) {
                continue;
            }

            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1).trim();
            switch (key) {
                case META_ORIGINAL_FILENAME -> filename = decodeMetadataValue(value);
                case META_CONTENT_TYPE -> contentType = normalizeContentType(value);
                case META_SIZE -> {
                    try {
                        // A size that is not a number keeps the value from an earlier size line,
                        // or 0.
                        size = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        // Keep the size read so far
                    }
                }
                default -> {
                }
            }
        }

        return filename != null
                ? Optional.of(new FileMetadata(filename, contentType, size))
                : Optional.empty();
    }

    private String encodeMetadataValue(String value) {
        // A null filename is stored as an empty string, which reads back as "" rather than null,
        // so that metadata still parses.
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    /**
     * Malformed percent sequences make URLDecoder throw, and the raw text is returned in that
     * case.
     */
    private String decodeMetadataValue(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Null or blank input maps to application/octet-stream; anything else is trimmed.
     */
    private String normalizeContentType(String contentType) {
        return contentType != null && !contentType.isBlank()
                ? contentType.trim()
                : "application/octet-stream";
    }

    /**
     * Walks upward, deleting each directory that is empty, and stops at stopAt, at a path that is
     * not a directory, or at the first non-empty one. Any IOException ends the walk without being
     * reported.
     */
    private void tryDeleteEmptyParents(Path dir, Path stopAt) {
        try {
            while (dir != null && !dir.equals(stopAt) && Files.isDirectory(dir) && isDirectoryEmpty(dir)) {
                Files.delete(dir);
                dir = dir.getParent();
            }
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * Files.list holds a directory handle, so the stream is closed by try-with-resources.
     */
    private boolean isDirectoryEmpty(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.findFirst().isEmpty();
        }
    }

    /**
     * With a limit of 1000, a size of 1000 passes and 1001 throws FileTooLargeException.
     */
    private void validateFileSize(long size) {
        if (maxFileSize > 0 && size > maxFileSize) {
            log.warn("File too large: size={}, max={}", size, maxFileSize);
            throw new FileTooLargeException(size, maxFileSize);
        }
    }

    /**
     * Builder for LocalFileStorage.
     */
    public static class Builder {
        private Path basePath;
        private long maxFileSize;
        private FileIdGenerator idGenerator;

        public Builder basePath(Path basePath) {
            this.basePath = basePath;
            return this;
        }

        /**
         * Converted with Path.of using the default filesystem.
         */
        public Builder basePath(String basePath) {
            this.basePath = Path.of(basePath);
            return this;
        }

        /**
         * Left at zero when not called, which disables the size limit.
         */
        public Builder maxFileSize(long maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        /**
         * Optional; when it stays null the constructor supplies a default generator.
         */
        public Builder idGenerator(FileIdGenerator idGenerator) {
            this.idGenerator = idGenerator;
            return this;
        }

        public LocalFileStorage build() {
            return new LocalFileStorage(this);
        }
    }
}
