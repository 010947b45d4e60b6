package io.ixlatra.appfuse.file;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Storage contract in two stages. Files are first staged under a tempId, then persist moves them
 * to permanent storage and returns the id to keep. Every call in a sequence uses the same
 * partition. Lookups report absence with an empty Optional, while stream openers throw
 * FileNotFoundException; FileResponseBuilder turns both into 404. FileMetadata.size serves as the
 * Content-Length of full and HEAD responses and as the bound for range evaluation.
 */
public interface FileStorage {

    // =========================================================================
    // STAGING METHODS (temporary storage for files not yet persisted)
    // =========================================================================

    /**
     * Prepares staging upload and returns information for the client.
     * <p>
     * The storage decides the upload method:
     * <ul>
     *   <li>Application upload: returns tempId with directUploadUrl empty</li>
     *   <li>Direct upload: returns tempId with an upload URL</li>
     * </ul>
     *
     * @param partition   storage grouping key (e.g., "imports", "invoices")
     * @param filename    original filename
     * @param contentType MIME type
     * @param size        file size in bytes
     * @return staging upload information
     */
    StagingUploadInfo prepareStaging(String partition, String filename, String contentType, long size);

    /**
     * Completes a staging upload after application-mediated transfer.
     *
     * @param partition storage grouping key (must match prepareStaging)
     * @param tempId    temp file identifier returned by prepareStaging
     * @param content   file content stream
     * @param size      file size in bytes
     */
    void completeStagingUpload(String partition, String tempId, InputStream content, long size);

    /**
     * Gets metadata for a staging (temp) file.
     *
     * @param partition storage grouping key
     * @param tempId    temp file identifier
     * @return metadata or empty if not found
     */
    Optional<FileMetadata> getStagedMetadata(String partition, String tempId);

    /**
     * Gets input stream for a staging (temp) file.
     *
     * @param partition storage grouping key
     * @param tempId    temp file identifier
     * @return input stream
     * @throws FileNotFoundException if not found
     */
    InputStream getStagedInputStream(String partition, String tempId) throws FileNotFoundException;

    /**
     * Checks if a staging (temp) file exists.
     *
     * @param partition storage grouping key
     * @param tempId    temp file identifier
     * @return {@code true} if exists
     */
    boolean existsStaged(String partition, String tempId);

    /**
     * Deletes a staging (temp) file.
     *
     * @param partition storage grouping key
     * @param tempId    temp file identifier
     */
    void deleteStaged(String partition, String tempId);

    /**
     * Persists a staging (temp) file to permanent storage.
     * <p>
     * Moves the file from staging location to permanent location.
     *
     * @param partition storage grouping key
     * @param tempId    temp file identifier
     * @return permanent file identifier
     */
    String persist(String partition, String tempId);

    // =========================================================================
    // PERMANENT STORAGE METHODS
    // =========================================================================

    /**
     * Stores a file directly to permanent storage (server-side upload).
     * <p>
     * Use this for files generated server-side (imports, exports, etc.)
     * where the file is already on the server.
     *
     * @param partition   storage grouping key (e.g., "imports", "invoices")
     * @param filename    original filename
     * @param content     file content stream
     * @param contentType MIME type
     * @param fileSize    file size in bytes
     * @return permanent file identifier
     */
    String store(String partition, String filename, InputStream content, String contentType, long fileSize);

    /**
     * Gets metadata for a permanent file.
     *
     * @param partition storage grouping key
     * @param fileId    permanent file identifier
     * @return metadata or empty if not found
     */
    Optional<FileMetadata> getMetadata(String partition, String fileId);

    /**
     * Gets input stream for a permanent file.
     * <p>
     * Use this for server-side reading (e.g., processing imports).
     * For client downloads, use {@link #getUrl(String, String)} instead.
     *
     * @param partition storage grouping key
     * @param fileId    permanent file identifier
     * @return input stream
     * @throws FileNotFoundException if not found
     */
    InputStream getInputStream(String partition, String fileId) throws FileNotFoundException;

    /**
     * Checks if a permanent file exists.
     *
     * @param partition storage grouping key
     * @param fileId    permanent file identifier
     * @return {@code true} if exists
     */
    boolean exists(String partition, String fileId);

    /**
     * Deletes a permanent file.
     *
     * @param partition storage grouping key
     * @param fileId    permanent file identifier
     */
    void delete(String partition, String fileId);

    // =========================================================================
    // URL GENERATION
    // =========================================================================

    /**
     * Gets download URL for staging or permanent file.
     *
     * @param partition storage grouping key
     * @param fileId    file identifier (staging or permanent)
     * @return download URL
     */
    String getUrl(String partition, String fileId);

    // =========================================================================
    // METADATA
    // =========================================================================

    /**
     * Returns the storage type identifier.
     *
     * @return storage type
     */
    String getStorageType();

    /**
     * Returns the ranged-read capability of this storage backend.
     *
     * <p>Controllers consult this before honouring {@code Range} request headers. If this returns
     * {@link RangeSupport#NONE}, partial responses are silently ignored and a full 200 is served.
     *
     * <p>The default implementation returns {@link RangeSupport#NONE}. Override this method to
     * advertise {@link RangeSupport#NATIVE} and implement
     * {@link #openRange(String, String, long, long)} if the backend supports direct seeking.
     */
    default RangeSupport rangeSupport() {
        // Backends that do not override this get Range ignored and full 200 responses.
        // FileResponseBuilder logs that once per storage class.
        return RangeSupport.NONE;
    }

    /**
     * Opens a byte range of a permanent file for ranged reads.
     *
     * <p>Only implement when {@link #rangeSupport()} returns {@link RangeSupport#NATIVE}. The
     * default throws {@link UnsupportedOperationException}; callers should check
     * {@link #rangeSupport()} first.
     *
     * @param partition storage grouping key
     * @param fileId    permanent file identifier
     * @param offset    byte offset (inclusive)
     * @param length    number of bytes to read
     * @return input stream positioned at {@code offset}
     * @throws FileNotFoundException if not found
     * @throws UnsupportedOperationException if the backend does not support ranged reads
     */
    default InputStream openRange(String partition, String fileId, long offset, long length)
            throws FileNotFoundException {
        // FileResponseBuilder calls openRange whenever rangeSupport() is NATIVE and catches only
        // IOException. Advertising NATIVE without overriding this method makes every ranged GET
        // throw UnsupportedOperationException.
        throw new UnsupportedOperationException(
                getStorageType() + " storage does not support ranged reads");
    }

    // =========================================================================
    // VALUE OBJECTS
    // =========================================================================

    record FileMetadata(String name, String contentType, long size) {}

    /**
     * An empty directUploadUrl means the client sends the bytes through the application, which
     * then calls completeStagingUpload. A present one means the client uploads straight to that
     * URL.
     */
    record StagingUploadInfo(
        String tempId,
        Optional<String> directUploadUrl,
        String filename,
        String contentType,
        long size
    ) {
        public StagingUploadInfo {
            // A null Optional passed to the canonical constructor becomes empty, so isDirectUpload
            // never throws NullPointerException.
            directUploadUrl = directUploadUrl != null ? directUploadUrl : Optional.empty();
        }
        
        public static StagingUploadInfo applicationUpload(String tempId, String filename, 
                                                          String contentType, long size) {
            return new StagingUploadInfo(tempId, Optional.empty(), filename, contentType, size);
        }
        
        public static StagingUploadInfo directUpload(String tempId, String uploadUrl, 
                                                     String filename, String contentType, long size) {
            // Rejecting null and blank here means a directUpload result always carries a non-blank
            // URL. The canonical constructor does not check this.
            if (uploadUrl == null || uploadUrl.isBlank()) {
                throw new IllegalArgumentException("uploadUrl must not be blank");
            }
            return new StagingUploadInfo(tempId, Optional.of(uploadUrl), filename, contentType, size);
        }
        
        public boolean isDirectUpload() {
            // True only when a URL was supplied, so applicationUpload always gives false.
            return directUploadUrl.isPresent();
        }
    }
}
