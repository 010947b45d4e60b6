package io.ixlatra.appfuse.file.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.options.BlobInputStreamOptions;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;

import io.ixlatra.appfuse.file.FileIdGenerator;
import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.file.FileStorageException;
import io.ixlatra.appfuse.file.FileTooLargeException;
import io.ixlatra.appfuse.file.RangeSupport;
import io.ixlatra.appfuse.file.StorageKeys;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileStorage implementation using Azure Blob Storage.
 *
 * <p>This is the non-managed implementation - you provide and configure
 * the BlobServiceClient.
 *
 * <p><strong>URL Generation:</strong> By default, {@link #getUrl(String, String)} throws
 * {@link UnsupportedOperationException}. File downloads should be implemented by business
 * layer controllers where access control can be enforced using
 * {@link #getInputStream(String, String)}.
 *
 * <p>Optional alternative modes:
 * <ul>
 *   <li>CDN URLs: Set {@code cdnUrl} to get public CDN URLs (no access control)</li>
 *   <li>SAS URLs: Set {@code sasDownloadEnabled=true} for direct browser downloads
 *       (URLs contain auth tokens - use with caution)</li>
 * </ul>
 *
 * <h2>Staging Pattern</h2>
 * <p>All staging methods require a {@code partition} parameter to isolate files
 * between different entities:
 * <pre>
 * // Prepare staging upload (partition identifies the entity, e.g., userId)
 * StagingUploadInfo info = storage.prepareStaging(String.valueOf(userId), "file.pdf",
 *     "application/pdf", 1024);
 *
 * // With SAS upload enabled, the frontend uploads directly to the returned upload URL.
 * // Otherwise upload via backend:
 * storage.completeStagingUpload(partition, tempId, content, size);
 *
 * // After business operation succeeds:
 * String fileId = storage.persist(partition, tempId);
 *
 * // Or, if the operation failed:
 * storage.deleteStaged(partition, tempId);
 * </pre>
 *
 * <h2>SAS Upload (Direct Browser Upload)</h2>
 * <p>Enable {@code sasUploadEnabled(true)} to allow frontend to upload directly
 * to Azure Blob Storage, bypassing the backend:
 * <pre>
 * AzureBlobFileStorage storage = AzureBlobFileStorage.builder()
 *     .blobServiceClient(blobServiceClient)
 *     .container("my-container")
 *     .sasUploadEnabled(true)
 *     .build();
 * </pre>
 *
 * <h2>All Methods Require Partition</h2>
 * <p>All staging and file methods require a {@code partition} parameter:
 * <pre>
 * // Staging uses: staging/{partition}/{tempId}
 * // Files use: files/{partition}/{fileId}
 * String userId = String.valueOf(userContext.getUser().getId());
 * storage.prepareStaging(userId, "file.pdf", "application/pdf", 1024);
 * storage.completeStagingUpload(userId, tempId, content, 1024);
 * storage.persist(userId, tempId);
 * storage.getInputStream(userId, fileId);
 * </pre>
 *
 * @see FileStorage
 */
public class AzureBlobFileStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(AzureBlobFileStorage.class);

    /**
     * These two prefixes keep staged and persisted blobs in separate trees under the optional
     * blobPrefix.
     */
    private static final String STAGING_PREFIX = "staging";
    private static final String FILES_PREFIX = "files";
    /**
     * This key is used inside the staging sidecar text. The blob metadata key below is a different
     * spelling.
     */
    private static final String META_ORIGINAL_FILENAME = "original-filename";
    // Key used for the original filename in blob metadata
    private static final String BLOB_META_ORIGINAL_FILENAME = "original_filename";

    // Staging sidecar metadata keys (stored as .meta blobs: staging/{partition}/{tempId}.meta)
    private static final String META_CONTENT_TYPE = "content-type";
    /**
     * The sidecar blob name is the staging blob name plus this suffix.
     */
    private static final String META_SUFFIX = ".meta";

    private final BlobServiceClient blobServiceClient;
    private final BlobContainerClient containerClient;
    private final String container;
    private final String blobPrefix;
    private final String cdnUrl;
    private final boolean sasUploadEnabled;
    private final boolean sasDownloadEnabled;
    private final long sasTokenExpiration; // in seconds
    private final long maxFileSize;
    private final FileIdGenerator idGenerator;

    private AzureBlobFileStorage(Builder builder) {
        this.blobServiceClient = Objects.requireNonNull(builder.blobServiceClient,
                "blobServiceClient is required");
        this.container = Objects.requireNonNull(builder.container,
                "container is required");
        this.blobPrefix = builder.blobPrefix;
        this.cdnUrl = builder.cdnUrl;
        this.sasUploadEnabled = builder.sasUploadEnabled;
        this.sasDownloadEnabled = builder.sasDownloadEnabled;
        // A zero or negative expiration falls back to one hour, so SAS tokens always get a
        // positive lifetime.
        this.sasTokenExpiration = builder.sasTokenExpiration > 0 ? builder.sasTokenExpiration : 3600L;
        this.maxFileSize = builder.maxFileSize;
        this.idGenerator = builder.idGenerator != null ? builder.idGenerator : new FileIdGenerator();

        // Get or create the container client
        this.containerClient = blobServiceClient.getBlobContainerClient(container);

        // Ensure container exists
        if (!containerClient.exists()) {
            containerClient.create();
            log.info("Created Azure Blob container: {}", container);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    // ==================== Staging Operations ====================

    @Override
    public StagingUploadInfo prepareStaging(String partition, String filename, String contentType, long size) {
        // Validate file size before allowing upload to storage
        validateFileSize(size);

        // Generate tempId in format: {date}/{uuid}
        String tempId = LocalDate.now() + "/" + UUID.randomUUID();
        String blobName = buildStagingBlobName(partition, tempId);

        if (sasUploadEnabled) {
            String uploadUrl = createSasUploadUrl(blobName, contentType);
            log.debug("Prepared SAS staging upload: partition={}, tempId={}, expires={}s",
                    partition, tempId, sasTokenExpiration);
            // Store original filename and content type as sidecar metadata for later retrieval in persist()
            writeStagingSidecar(partition, tempId, filename, contentType, size);
            return StagingUploadInfo.directUpload(tempId, uploadUrl, filename, contentType, size);
        }

        log.debug("Prepared application staging upload: partition={}, tempId={}", partition, tempId);
        writeStagingSidecar(partition, tempId, filename, contentType, size);
        return StagingUploadInfo.applicationUpload(tempId, filename, contentType, size);
    }

    @Override
    public void completeStagingUpload(String partition, String tempId, InputStream content, long size) {
        String blobName = buildStagingBlobName(partition, tempId);

        try {
            BlobClient blobClient = containerClient.getBlobClient(blobName);
            // The overwrite flag lets a retried upload replace an earlier partial one for the same
            // tempId.
            blobClient.upload(content, size, true);
            // The content type declared at prepareStaging is kept in the sidecar.
            String declaredType = readStagingSidecar(partition, tempId)[1];
            if (declaredType != null) {
                blobClient.setHttpHeaders(new BlobHttpHeaders().setContentType(declaredType));
            }

            log.debug("Completed staging upload to Azure Blob: partition={}, tempId={}, size={}, blob={}",
                    partition, tempId, size, blobName);
        } catch (BlobStorageException e) {
            log.error("Azure Blob error while completing staging upload: partition={}, tempId={}, errorCode={}",
                    partition, tempId, e.getErrorCode(), e);
            throw new AzureBlobStorageException("Azure Blob error while completing staging upload", e);
        }
    }

    @Override
    public Optional<FileMetadata> getStagedMetadata(String partition, String tempId) {
        String blobName = buildStagingBlobName(partition, tempId);
        // The declared name and type come from the sidecar; the staged blob gives the size.
        String[] sidecar = readStagingSidecar(partition, tempId);
        return getBlobMetadata(blobName).map(meta -> new FileMetadata(
                sidecar[0] != null ? sidecar[0] : meta.name(),
                sidecar[1] != null ? sidecar[1] : meta.contentType(),
                meta.size()));
    }

    @Override
    public InputStream getStagedInputStream(String partition, String tempId) throws FileNotFoundException {
        String blobName = buildStagingBlobName(partition, tempId);
        return getBlobInputStream(blobName, tempId);
    }

    @Override
    public boolean existsStaged(String partition, String tempId) {
        String blobName = buildStagingBlobName(partition, tempId);
        return blobExists(blobName);
    }

    @Override
    public void deleteStaged(String partition, String tempId) {
        String blobName = buildStagingBlobName(partition, tempId);
        // Both deletes are best effort, and a missing blob or sidecar is not an error.
        deleteBlob(blobName);
        // Also clean up the staging metadata sidecar
        deleteBlob(blobName + META_SUFFIX);
        log.debug("Deleted staging file from Azure Blob: partition={}, tempId={}", partition, tempId);
    }

    @Override
    public String persist(String partition, String tempId) {
        // Get staging blob
        String stagingBlobName = buildStagingBlobName(partition, tempId);
        BlobClient stagingBlob = containerClient.getBlobClient(stagingBlobName);

        // The existence check runs before any metadata is read, so a missing tempId fails as
        // IllegalArgumentException rather than as a storage error.
        if (!stagingBlob.exists()) {
            throw new IllegalArgumentException("Staging file not found: " + tempId);
        }

        BlobProperties props = stagingBlob.getProperties();

        // Try to get original filename from blob metadata, fallback to staging metadata file
        String originalFilename = props.getMetadata().get(BLOB_META_ORIGINAL_FILENAME);
        if (originalFilename != null) {
            // Decode from URL-encoded form
            try {
                // This reverses the URL encoding applied when the name was written. A value that
                // cannot be decoded is kept unchanged.
                originalFilename = java.net.URLDecoder.decode(originalFilename, StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Keep as-is if decoding fails
            }
        }
        // Read original filename and content type from staging metadata sidecar. The declared
        // content type wins over the staged blob's, which the upload may have left generic.
        String[] sidecar = readStagingSidecar(partition, tempId);
        String contentType = sidecar[1] != null ? sidecar[1] : props.getContentType();
        if (originalFilename == null) originalFilename = sidecar[0];

        // These are the last-resort defaults when neither the blob nor the sidecar supplied a
        // value. A sidecar written with a null filename stores an empty value, which reads back as
        // null and ends up as "file".
        if (originalFilename == null) originalFilename = "file";
        if (contentType == null || contentType.isBlank()) contentType = "application/octet-stream";

        // Generate new fileId for persistent storage
        String fileId = idGenerator.generateId(originalFilename);
        String targetBlobName = buildFileBlobName(partition, fileId);

        try {
            // Copy from staging to target
            BlobClient targetBlob = containerClient.getBlobClient(targetBlobName);
            // The copy must finish before the staging blob is deleted below, because the staging
            // blob is the copy source. If any step here throws, the staging blob and its sidecar
            // stay in place and the partly written target may remain.
            targetBlob.copyFromUrl(createSasDownloadUrlForBlob(stagingBlobName));

            // Set content-type and metadata (original filename, URL-encoded for Azure header compatibility)
            targetBlob.setHttpHeaders(new BlobHttpHeaders().setContentType(contentType));
            // The filename is URL-encoded before it is stored because metadata travels as HTTP
            // headers. For example, "my report.pdf" is stored as "my+report.pdf", and "é" is
            // stored as "%C3%A9". Readers decode it back with URLDecoder.
            targetBlob.setMetadata(Map.of(BLOB_META_ORIGINAL_FILENAME, sanitizeMetadataValue(originalFilename)));

            // Delete staging blob and metadata sidecar
            stagingBlob.delete();
            deleteBlob(stagingBlobName + META_SUFFIX);

            log.debug("Persisted file in Azure Blob: partition={}, tempId={} -> fileId={}, blob={}",
                    partition, tempId, fileId, targetBlobName);

            return fileId;
        } catch (BlobStorageException e) {
            log.error("Azure Blob error while persisting file: partition={}, tempId={}, errorCode={}",
                    partition, tempId, e.getErrorCode(), e);
            throw new AzureBlobStorageException("Azure Blob error while persisting file", e);
        }
    }

    // ==================== Direct Storage Operations ====================

    @Override
    public String store(String partition, String filename, InputStream content, String contentType, long size) {
        // Validate file size before storing
        validateFileSize(size);

        try {
            String fileId = idGenerator.generateId(filename);
            String blobName = buildFileBlobName(partition, fileId);

            BlobClient blobClient = containerClient.getBlobClient(blobName);

            // Prepare metadata
            Map<String, String> metadata = Map.of(
                    BLOB_META_ORIGINAL_FILENAME, sanitizeMetadataValue(filename));

            BlobHttpHeaders headers = new BlobHttpHeaders()
                    .setContentType(contentType);

            // The blob is uploaded first and its headers and metadata are set afterwards. Until
            // setMetadata completes, readers see no original filename, and getBlobMetadata falls
            // back to the last segment of the blob name.
            blobClient.upload(content, size, true);
            blobClient.setHttpHeaders(headers);
            blobClient.setMetadata(metadata);

            log.debug("Stored file to Azure Blob: partition={}, fileId={}, size={}, blob={}",
                    partition, fileId, size, blobName);

            return fileId;
        } catch (BlobStorageException e) {
            log.error("Azure Blob error while storing file: partition={}, filename={}, errorCode={}",
                    partition, filename, e.getErrorCode(), e);
            throw new AzureBlobStorageException("Azure Blob error while storing file", e);
        }
    }

    // ==================== File Operations ====================

    @Override
    public Optional<FileMetadata> getMetadata(String partition, String fileId) {
        String blobName = buildFileBlobName(partition, fileId);
        return getBlobMetadata(blobName);
    }

    @Override
    public InputStream getInputStream(String partition, String fileId) throws FileNotFoundException {
        String blobName = buildFileBlobName(partition, fileId);
        return getBlobInputStream(blobName, fileId);
    }

    @Override
    public RangeSupport rangeSupport() {
        return RangeSupport.NATIVE;
    }

    @Override
    public InputStream openRange(String partition, String fileId, long offset, long length)
            throws FileNotFoundException {
        // A zero or negative length is rejected here, so BlobRange is never asked for an
        // open-ended range.
        if (offset < 0 || length <= 0) {
            throw new IllegalArgumentException("Invalid range: offset=" + offset + ", length=" + length);
        }
        String blobName = buildFileBlobName(partition, fileId);
        try {
            BlobClient blobClient = containerClient.getBlobClient(blobName);
            if (!blobClient.exists()) {
                throw new FileNotFoundException("File not found in Azure Blob: " + fileId);
            }
            log.debug("Opening Azure Blob range: container={}, blob={}, offset={}, length={}",
                    container, blobName, offset, length);
            // BlobRange(offset, length) covers bytes offset through offset+length-1. For example,
            // offset 100 and length 50 read bytes 100 to 149.
            InputStream in = blobClient.openInputStream(
                    new BlobInputStreamOptions().setRange(new BlobRange(offset, length)));
            // Non-positive skip requests skip nothing
            return new java.io.FilterInputStream(in) {
                @Override
                public long skip(long n) throws IOException {
                    if (n <= 0) {
                        return 0;
                    }
                    return super.skip(n);
                }
            };
        } catch (BlobStorageException e) {
            // HTTP 416 means the requested range starts at or beyond the end of the blob. This is
            // reported as an empty stream rather than an error.
            if (e.getStatusCode() == 416) {
                return java.io.InputStream.nullInputStream();
            }
            // A 404 here covers a blob removed between the exists() check and the open. It is
            // mapped to the same FileNotFoundException as the missing case.
            if (e.getStatusCode() == 404) {
                throw new FileNotFoundException("File not found in Azure Blob: " + fileId);
            }
            log.error("Azure Blob error while getting range: blobName={}, errorCode={}",
                    blobName, e.getErrorCode(), e);
            throw new AzureBlobStorageException("Azure Blob error while getting range", e);
        }
    }

    @Override
    public boolean exists(String partition, String fileId) {
        String blobName = buildFileBlobName(partition, fileId);
        return blobExists(blobName);
    }

    @Override
    public void delete(String partition, String fileId) {
        String blobName = buildFileBlobName(partition, fileId);
        deleteBlob(blobName);
        log.debug("Deleted file from Azure Blob: partition={}, fileId={}", partition, fileId);
    }

    @Override
    public String getUrl(String partition, String fileId) {
        // Option 1: SAS URL for direct browser download (contains auth token)
        if (sasDownloadEnabled) {
            return createSasDownloadUrl(partition, fileId);
        }

        // Option 2: CDN/public URL (no access control - use only for truly public assets)
        if (cdnUrl != null && !cdnUrl.isBlank()) {
            String blobName = buildFileBlobName(partition, fileId);
            // The CDN URL is cdnUrl followed by the full blob name. The container name is not
            // added.
            return cdnUrl + "/" + blobName;
        }

        // Default: no URL - business layer should implement download endpoints
        // This ensures access control is enforced by the application
        throw new UnsupportedOperationException(
            "AzureBlobFileStorage.getUrl() requires either sasDownloadEnabled=true or cdnUrl to be set. " +
            "File downloads should be implemented by business layer controllers for proper access control."
        );
    }

    @Override
    public String getStorageType() {
        return "azure";
    }

    // ==================== SAS URL Generation ====================

    /**
     * Creates a SAS URL for direct browser upload to Azure Blob Storage.
     *
     * <p>This allows the frontend to upload directly to Azure, bypassing the backend.
     * The SAS token has limited permissions (write/create only) and expires after
     * the configured duration.
     *
     * @param blobName the target blob name
     * @param contentType the expected content type for the blob
     * @return SAS URL for uploading to the blob
     */
    private String createSasUploadUrl(String blobName, String contentType) {
        BlobClient blobClient = containerClient.getBlobClient(blobName);

        // Define permissions: write and create only (no read, delete, etc.)
        BlobSasPermission permission = new BlobSasPermission()
                .setWritePermission(true)
                .setCreatePermission(true);

        // Set expiration time
        OffsetDateTime expiryTime = OffsetDateTime.now().plusSeconds(sasTokenExpiration);

        // Create SAS values
        BlobServiceSasSignatureValues sasValues = new BlobServiceSasSignatureValues(expiryTime, permission)
                .setContentType(contentType);

        // Generate SAS token and return full URL
        String sasToken = blobClient.generateSas(sasValues);
        return blobClient.getBlobUrl() + "?" + sasToken;
    }

    /**
     * Creates a SAS URL for downloading a persisted file.
     *
     * @param partition the file partition
     * @param fileId the file identifier
     * @return SAS URL for downloading the file
     */
    private String createSasDownloadUrl(String partition, String fileId) {
        String blobName = buildFileBlobName(partition, fileId);
        return createSasDownloadUrlForBlob(blobName);
    }

    /**
     * Creates a SAS URL for downloading a blob.
     *
     * @param blobName the blob name
     * @return SAS URL for downloading the blob
     */
    private String createSasDownloadUrlForBlob(String blobName) {
        BlobClient blobClient = containerClient.getBlobClient(blobName);

        // Define permissions: read only
        BlobSasPermission permission = new BlobSasPermission()
                .setReadPermission(true);

        // Set expiration time
        OffsetDateTime expiryTime = OffsetDateTime.now().plusSeconds(sasTokenExpiration);

        // Create SAS values
        BlobServiceSasSignatureValues sasValues = new BlobServiceSasSignatureValues(expiryTime, permission);

        // Generate SAS token and return full URL
        String sasToken = blobClient.generateSas(sasValues);
        return blobClient.getBlobUrl() + "?" + sasToken;
    }

    /**
     * Checks if SAS URL upload is enabled.
     *
     * @return true if frontend direct upload via SAS URLs is enabled
     */
    public boolean isSasUploadEnabled() {
        return sasUploadEnabled;
    }

    // ==================== Private Helpers ====================

    private String buildStagingBlobName(String partition, String tempId) {
        StringBuilder sb = new StringBuilder();
        // A null or blank prefix is omitted. For example, prefix "app", partition "42" and fileId
        // "abc" give "app/files/42/abc".
        if (blobPrefix != null && !blobPrefix.isBlank()) {
            sb.append(blobPrefix).append("/");
        }
        // Partition and id are checked by StorageKeys before being joined into the path.
        sb.append(STAGING_PREFIX).append("/")
                .append(StorageKeys.requirePartition(partition)).append("/")
                .append(StorageKeys.requireId(tempId));
        return sb.toString();
    }

    private String buildFileBlobName(String partition, String fileId) {
        StringBuilder sb = new StringBuilder();
        if (blobPrefix != null && !blobPrefix.isBlank()) {
            sb.append(blobPrefix).append("/");
        }
        sb.append(FILES_PREFIX).append("/")
                .append(StorageKeys.requirePartition(partition)).append("/")
                .append(StorageKeys.requireId(fileId));
        return sb.toString();
    }

    private Optional<FileMetadata> getBlobMetadata(String blobName) {
        try {
            BlobClient blobClient = containerClient.getBlobClient(blobName);

            if (!blobClient.exists()) {
                return Optional.empty();
            }

            BlobProperties props = blobClient.getProperties();

            // The default value is the last path segment of the blob name. It is passed through
            // the same decode step as a stored name.
            String filename = props.getMetadata()
                    .getOrDefault(BLOB_META_ORIGINAL_FILENAME, extractFilenameFromBlobName(blobName));
            // Decode from URL-encoded form
            try {
                // This decode reverses sanitizeMetadataValue, so a '+' becomes a space. A value
                // that fails to decode is returned as stored.
                filename = java.net.URLDecoder.decode(filename, StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Keep as-is if decoding fails
            }
            String contentType = props.getContentType() != null
                    ? props.getContentType()
                    : "application/octet-stream";
            long size = props.getBlobSize();

            return Optional.of(new FileMetadata(filename, contentType, size));
        } catch (BlobStorageException e) {
            log.warn("Azure Blob error while getting metadata: blobName={}, errorCode={}",
                    blobName, e.getErrorCode(), e);
            // A storage error yields empty, the same as a missing blob.
            return Optional.empty();
        }
    }

    private InputStream getBlobInputStream(String blobName, String identifier) throws FileNotFoundException {
        try {
            BlobClient blobClient = containerClient.getBlobClient(blobName);

            // A missing blob surfaces as FileNotFoundException rather than a storage exception.
            if (!blobClient.exists()) {
                throw new FileNotFoundException("File not found in Azure Blob: " + identifier);
            }

            log.debug("Opening Azure Blob stream: container={}, blob={}", container, blobName);

            return blobClient.openInputStream();
        } catch (BlobStorageException e) {
            log.error("Azure Blob error while getting object: blobName={}, errorCode={}",
                    blobName, e.getErrorCode(), e);
            throw new AzureBlobStorageException("Azure Blob error while getting object", e);
        }
    }

    private boolean blobExists(String blobName) {
        try {
            BlobClient blobClient = containerClient.getBlobClient(blobName);
            return blobClient.exists();
        } catch (BlobStorageException e) {
            log.warn("Azure Blob error while checking existence: blobName={}, errorCode={}",
                    blobName, e.getErrorCode());
            // A storage error is reported as "absent", so callers cannot tell it apart from a
            // missing blob.
            return false;
        }
    }

    private void deleteBlob(String blobName) {
        try {
            BlobClient blobClient = containerClient.getBlobClient(blobName);
            // Deleting a missing blob is a no-op, and storage errors are logged and swallowed.
            // Deletes never throw BlobStorageException to callers.
            blobClient.deleteIfExists();
        } catch (BlobStorageException e) {
            log.warn("Azure Blob error while deleting object: blobName={}, errorCode={}",
                    blobName, e.getErrorCode(), e);
        }
    }

    private String extractFilenameFromBlobName(String blobName) {
        int lastSlash = blobName.lastIndexOf('/');
        return lastSlash >= 0 ? blobName.substring(lastSlash + 1) : blobName;
    }

    /**
     * Writes staging metadata as a sidecar blob: staging/{partition}/{tempId}.meta
     * Stores original filename and content type during prepareStaging() for later retrieval in persist().
     */
    private void writeStagingSidecar(String partition, String tempId, String filename, String contentType, long size) {
        try {
            String metaBlobName = buildStagingBlobName(partition, tempId) + META_SUFFIX;
            String body = META_ORIGINAL_FILENAME + "=" + (filename != null ? filename : "") + "\n"
                    + META_CONTENT_TYPE + "=" + (contentType != null ? contentType : "application/octet-stream") + "\n"
                    + "size=" + size + "\n";
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            containerClient.getBlobClient(metaBlobName).upload(
                    new java.io.ByteArrayInputStream(data), data.length, true);
        } catch (BlobStorageException e) {
            log.warn("Failed to write staging metadata sidecar to Azure Blob: tempId={}, errorCode={}",
                    tempId, e.getErrorCode());
        }
    }

    /**
     * Reads staging metadata from the sidecar blob for a given tempId.
     * Returns [filename, contentType]. Each value may be null if not stored or readable.
     */
    private String[] readStagingSidecar(String partition, String tempId) {
        String metaBlobName = buildStagingBlobName(partition, tempId) + META_SUFFIX;
        try {
            BlobClient metaBlob = containerClient.getBlobClient(metaBlobName);
            if (!metaBlob.exists()) {
                return new String[]{null, null};
            }
            String content;
            try (InputStream is = metaBlob.openInputStream()) {
                content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
            String filename = null;
            String contentType = null;
            // The sidecar has one "key=value" pair per line. Only the first '=' splits a line, so
            // later '=' characters stay in the value. Lines with no key are skipped, and the size
            // line is written but never read.
            for (String line : content.split("\n")) {
                int idx = line.indexOf('=');
                if (idx > 0) {
                    String k = line.substring(0, idx).trim();
                    String v = line.substring(idx + 1).trim();
                    if (META_ORIGINAL_FILENAME.equals(k)) {
                        // An empty value is treated as absent, so the caller's fallbacks still
                        // apply.
                        filename = v.isEmpty() ? null : v;
                    } else if (META_CONTENT_TYPE.equals(k)) {
                        contentType = v.isEmpty() ? null : v;
                    }
                }
            }
            return new String[]{filename, contentType};
        } catch (Exception e) {
            log.debug("Failed to read staging metadata sidecar from Azure Blob: tempId={}", tempId, e);
            return new String[]{null, null};
        }
    }

    /**
     * URL-encode metadata values to safely store as HTTP header values.
     * Azure Blob metadata values are HTTP headers with restrictions:
     * - Only printable ASCII (0x20-0x7E)
     * - Control characters not allowed (\r, \n, \t)
     * Non-alphanumeric characters are URL-encoded for safety.
     */
    private String sanitizeMetadataValue(String value) {
        // A null value is stored as an empty string, because metadata values cannot be null.
        if (value == null) {
            return "";
        }
        try {
            // URL-encode the value to handle unicode and special characters
            return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Fallback: remove any control characters or invalid ASCII (not in 0x20-0x7E)
            return value.replaceAll("[^\\x20-\\x7E]", "_");
        }
    }

    private void validateFileSize(long size) {
        // A maxFileSize of zero or less disables the limit. A size exactly equal to the limit is
        // accepted.
        if (maxFileSize > 0 && size > maxFileSize) {
            log.warn("File too large: size={}, max={}", size, maxFileSize);
            throw new FileTooLargeException(size, maxFileSize);
        }
    }

    /**
     * This wraps BlobStorageException so callers only need to handle FileStorageException.
     */
    public static class AzureBlobStorageException extends FileStorageException {
        public AzureBlobStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Builder for AzureBlobFileStorage.
     */
    public static class Builder {
        private BlobServiceClient blobServiceClient;
        private String container;
        private String blobPrefix;
        private String cdnUrl;
        /**
         * Both SAS modes are off by default, so getUrl() throws unless a CDN URL is set.
         */
        private boolean sasUploadEnabled = false;
        private boolean sasDownloadEnabled = false;
        private long sasTokenExpiration = 3600L;
        /**
         * The default of zero means no size limit.
         */
        private long maxFileSize;
        /**
         * When this is left null, a new FileIdGenerator is created at build time.
         */
        private FileIdGenerator idGenerator;

        public Builder blobServiceClient(BlobServiceClient blobServiceClient) {
            this.blobServiceClient = blobServiceClient;
            return this;
        }

        public Builder container(String container) {
            this.container = container;
            return this;
        }

        public Builder blobPrefix(String blobPrefix) {
            this.blobPrefix = blobPrefix;
            return this;
        }

        public Builder cdnUrl(String cdnUrl) {
            this.cdnUrl = cdnUrl;
            return this;
        }

        /**
         * Enable SAS URL for direct browser upload to Azure Blob Storage.
         * When enabled, prepareStaging() returns a SAS URL and the frontend
         * can upload directly to Azure, bypassing the backend.
         *
         * @param sasUploadEnabled true to enable SAS URL uploads
         * @return this builder
         */
        public Builder sasUploadEnabled(boolean sasUploadEnabled) {
            this.sasUploadEnabled = sasUploadEnabled;
            return this;
        }

        /**
         * Enable SAS URLs for downloading files.
         * When enabled, getUrl() returns a SAS URL with embedded auth token.
         * WARNING: Anyone with the URL can access the file until it expires.
         *
         * @param sasDownloadEnabled true to enable SAS download URLs
         * @return this builder
         */
        public Builder sasDownloadEnabled(boolean sasDownloadEnabled) {
            this.sasDownloadEnabled = sasDownloadEnabled;
            return this;
        }

        /**
         * Set SAS token expiration time in seconds.
         * Applies to both upload and download SAS URLs.
         *
         * @param sasTokenExpiration expiration time (default: 3600 = 1 hour)
         * @return this builder
         */
        public Builder sasTokenExpiration(long sasTokenExpiration) {
            this.sasTokenExpiration = sasTokenExpiration;
            return this;
        }

        public Builder maxFileSize(long maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public Builder idGenerator(FileIdGenerator idGenerator) {
            this.idGenerator = idGenerator;
            return this;
        }

        /**
         * The constructor throws NullPointerException if the client or container is missing, and
         * it may create the container.
         */
        public AzureBlobFileStorage build() {
            return new AzureBlobFileStorage(this);
        }
    }
}
