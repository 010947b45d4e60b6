package io.ixlatra.appfuse.file.s3;

import io.ixlatra.appfuse.file.FileIdGenerator;
import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.file.FileStorageException;
import io.ixlatra.appfuse.file.FileTooLargeException;
import io.ixlatra.appfuse.file.RangeSupport;
import io.ixlatra.appfuse.file.StorageKeys;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.MetadataDirective;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

/**
 * AWS S3 (or S3-compatible) FileStorage implementation.
 * <p>
 * Storage structure in S3:
 * <pre>
 * {bucket}/
 * └── [{keyPrefix}/]        # Optional key prefix
 *     ├── staging/          # Temporary files (before persist)
 *     │   └── {partition}/
 *     │       ├── {tempId}
 *     │       └── {tempId}.meta   # Sidecar with original filename and content type
 *     └── files/            # Permanent files (organized by partition)
 *         └── {partition}/
 *             └── {fileId}
 * </pre>
 *
 * <p>Staging Optimization:</p>
 * <ul>
 *   <li>When {@code presignedUploadEnabled=true}, files are uploaded directly to S3</li>
 *   <li>Application server never handles file upload bytes for staging</li>
 *   <li>persist() uses S3 copyObject (server-side copy)</li>
 * </ul>
 *
 * <p>Configuration examples:</p>
 *
 * <p>Application upload:</p>
 * <ul>
 *   <li>presignedUploadEnabled = false</li>
 *   <li>presignedDownloadEnabled = false</li>
 *   <li>File flow: Client → API Server → Storage</li>
 *   <li>Download: Business layer implements file downloads via controllers</li>
 * </ul>
 *
 * <p>AWS S3 (no CDN):</p>
 * <ul>
 *   <li>presignedUploadEnabled = true (direct S3 upload for staging)</li>
 *   <li>presignedDownloadEnabled = false (or leave getUrl() to business layer)</li>
 * </ul>
 *
 * <p>AWS S3 + CDN:</p>
 * <ul>
 *   <li>presignedUploadEnabled = true (direct S3 upload for staging)</li>
 *   <li>presignedDownloadEnabled = false</li>
 *   <li>cdnUrl = "https://cdn.example.com"</li>
 * </ul>
 *
 * <p>Note: Downloads</p>
 * <p>
 * When presignedDownloadEnabled=false and no cdnUrl is configured, getUrl() throws
 * UnsupportedOperationException. The business layer should implement file downloads
 * via controllers with proper access control. Use getInputStream() to stream files
 * through the application server when needed.
 * </p>
 */
public class S3FileStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(S3FileStorage.class);

    private static final String STAGING_PREFIX = "staging";
    private static final String FILES_PREFIX = "files";

    // S3 metadata keys
    private static final String META_ORIGINAL_FILENAME = "original-filename";
    private static final String META_CONTENT_TYPE = "content-type";
    private static final String META_SUFFIX = ".meta";

    /**
     * Default presigned URL expiration time.
     */
    private static final Duration DEFAULT_PRESIGNED_EXPIRATION = Duration.ofHours(1);

    private final S3Client s3Client;
    private final S3Presigner s3Presigner;
    private final String bucket;
    private final String keyPrefix;
    private final String cdnUrl;
    private final boolean presignedUploadEnabled;
    private final boolean presignedDownloadEnabled;
    private final Duration presignedUrlExpiration;
    private final long maxFileSize;
    private final FileIdGenerator idGenerator;

    private S3FileStorage(Builder builder) {
        // Only s3Client and bucket are mandatory. Every other setting has a default or may stay
        // null.
        this.s3Client = Objects.requireNonNull(builder.s3Client, "s3Client is required");
        this.s3Presigner = builder.s3Presigner;
        this.bucket = Objects.requireNonNull(builder.bucket, "bucket is required");
        this.keyPrefix = builder.keyPrefix;
        this.cdnUrl = builder.cdnUrl;
        this.presignedUploadEnabled = builder.presignedUploadEnabled;
        this.presignedDownloadEnabled = builder.presignedDownloadEnabled;
        // If neither expiration setter was called, URLs are valid for one hour.
        this.presignedUrlExpiration = builder.presignedUrlExpiration != null
                ? builder.presignedUrlExpiration
                : DEFAULT_PRESIGNED_EXPIRATION;
        this.maxFileSize = builder.maxFileSize;
        // Each instance gets its own default generator when none is supplied.
        this.idGenerator = builder.idGenerator != null ? builder.idGenerator : new FileIdGenerator();

        // Validate: S3Presigner is required when presignedUploadEnabled or presignedDownloadEnabled
        if ((presignedUploadEnabled || presignedDownloadEnabled) && s3Presigner == null) {
            // Failing at construction means later presign calls never meet a null presigner.
            throw new IllegalArgumentException("s3Presigner is required when presigned URL is enabled");
        }
    }

    /**
     * Creates a new builder for S3FileStorage.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    // ==================== Staging Operations ====================

    @Override
    public StagingUploadInfo prepareStaging(String partition, String filename, String contentType, long size) {
        // The size check uses the declared size only. The bytes later sent by the client are not
        // measured here.
        validateFileSize(size);

        // Generate unique temp ID
        String tempId = LocalDate.now() + "/" + UUID.randomUUID().toString();
        String key = buildStagingKey(partition, tempId);

        if (presignedUploadEnabled) {
            // Create presigned PUT URL for direct client upload
            String uploadUrl = createPresignedUploadUrl(key, contentType);

            log.debug("Prepared presigned staging upload: partition={}, tempId={}, expires={}s",
                    partition, tempId, presignedUrlExpiration.getSeconds());
            // The sidecar is written in both branches before returning, because it is the only
            // place the original filename survives until persist. A failed sidecar write is only
            // logged, and persist then falls back to "file" and "application/octet-stream".
            writeStagingSidecar(partition, tempId, filename, contentType, size);
            return StagingUploadInfo.directUpload(tempId, uploadUrl, filename, contentType, size);
        } else {
            // Application handles the upload
            log.debug("Prepared application staging upload: partition={}, tempId={}", partition, tempId);
            writeStagingSidecar(partition, tempId, filename, contentType, size);
            return StagingUploadInfo.applicationUpload(tempId, filename, contentType, size);
        }
    }

    @Override
    public void completeStagingUpload(String partition, String tempId, InputStream content, long size) {
        String key = buildStagingKey(partition, tempId);

        try {
            // The content type declared at prepareStaging is kept in the sidecar.
            PutObjectRequest request = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .contentLength(size)
                    .contentType(readStagingSidecar(partition, tempId)[1])
                    .build();

            // The size is sent as Content-Length, so it must equal the number of bytes the stream
            // yields. The stream is not closed here, and closing it stays the caller's job.
            s3Client.putObject(request, RequestBody.fromInputStream(content, size));

            log.debug("Completed staging upload to S3: partition={}, tempId={}, size={}, key={}",
                    partition, tempId, size, key);
        } catch (S3Exception e) {
            log.error("S3 error while completing staging upload: partition={}, tempId={}, errorCode={}",
                    partition, tempId, e.awsErrorDetails().errorCode(), e);
            throw new S3FileStorageException("S3 error while completing staging upload", e);
        }
    }

    @Override
    public Optional<FileMetadata> getStagedMetadata(String partition, String tempId) {
        String key = buildStagingKey(partition, tempId);
        // The declared name and type come from the sidecar; the staged object gives the size.
        String[] sidecar = readStagingSidecar(partition, tempId);
        return getObjectMetadata(key).map(meta -> new FileMetadata(
                sidecar[0] != null ? sidecar[0] : meta.name(),
                sidecar[1] != null ? sidecar[1] : meta.contentType(),
                meta.size()));
    }

    @Override
    public InputStream getStagedInputStream(String partition, String tempId) throws FileNotFoundException {
        String key = buildStagingKey(partition, tempId);
        return getObjectInputStream(key, tempId);
    }

    @Override
    public boolean existsStaged(String partition, String tempId) {
        String key = buildStagingKey(partition, tempId);
        return objectExists(key);
    }

    @Override
    public void deleteStaged(String partition, String tempId) {
        String key = buildStagingKey(partition, tempId);
        deleteObject(key);
        deleteObject(key + META_SUFFIX);  // Delete metadata file
        log.debug("Deleted staging file from S3: partition={}, tempId={}", partition, tempId);
    }

    @Override
    public String persist(String partition, String tempId) {
        String stagingKey = buildStagingKey(partition, tempId);

        // Get original filename and content-type from S3 metadata
        HeadObjectResponse headResponse;
        try {
            headResponse = s3Client.headObject(HeadObjectRequest.builder()
                    .bucket(bucket)
                    .key(stagingKey)
                    .build());
        } catch (NoSuchKeyException e) {
            // A missing staging object is reported as IllegalArgumentException, not
            // FileNotFoundException. Other S3 errors from this headObject are not caught here and
            // propagate as raw S3Exception rather than S3FileStorageException.
            throw new IllegalArgumentException("Staging file not found: " + tempId);
        }

        // Staging objects written by this class carry no original-filename user metadata, through
        // either the presigned PUT or completeStagingUpload, so this is normally null and the
        // sidecar supplies the name. The content type declared in the sidecar wins over the staged
        // object's, which a store may have defaulted to a generic type.
        String originalFilename = headResponse.metadata().get(META_ORIGINAL_FILENAME);
        // The sidecar is always read, even when the head response already has both values. Any
        // read failure yields {null, null} instead of an exception.
        String[] sidecar = readStagingSidecar(partition, tempId);
        String contentType = sidecar[1] != null ? sidecar[1] : headResponse.contentType();
        
        // Fallback: read from .meta file if metadata is empty
        if (originalFilename == null) {
            originalFilename = sidecar[0];
        }
        
        if (originalFilename == null) {
            originalFilename = "file";
        }
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        // Generate fileId from the original filename
        String fileId = idGenerator.generateId(originalFilename);
        String targetKey = buildFileKey(partition, fileId);

        try {
            // Copy from staging to files (server-side copy)
            CopyObjectRequest copyRequest = CopyObjectRequest.builder()
                    .sourceBucket(bucket)
                    .sourceKey(stagingKey)
                    .destinationBucket(bucket)
                    .destinationKey(targetKey)
                    .metadataDirective(MetadataDirective.REPLACE)
                    .metadata(Map.of(META_ORIGINAL_FILENAME, sanitizeMetadataValue(originalFilename)))
                    .contentType(contentType)
                    .build();

            // Copy first and delete afterwards. If the copy throws, the staging object and sidecar
            // stay in place and persist can be retried with the same tempId. The deletes only log
            // on failure, so the new fileId is still returned even if staging leftovers remain.
            s3Client.copyObject(copyRequest);

            // Delete staging file and metadata
            deleteObject(stagingKey);
            deleteObject(stagingKey + META_SUFFIX);

            log.debug("Persisted file in S3: partition={}, tempId={} -> fileId={}, key={}",
                    partition, tempId, fileId, targetKey);

            return fileId;
        } catch (S3Exception e) {
            log.error("S3 error while persisting file: partition={}, tempId={}, errorCode={}",
                    partition, tempId, e.awsErrorDetails().errorCode(), e);
            throw new S3FileStorageException("S3 error while persisting file", e);
        }
    }

    // Direct storage (non-staged)
    @Override
    public String store(String partition, String filename, InputStream content, String contentType, long size) {
        // The size is validated before any fileId is generated or any request is sent, so an
        // oversized call leaves nothing in the bucket.
        validateFileSize(size);

        try {
            String fileId = idGenerator.generateId(filename);
            String key = buildFileKey(partition, fileId);

            PutObjectRequest request = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .contentType(contentType)
                    .contentLength(size)
                    .metadata(Map.of(META_ORIGINAL_FILENAME, sanitizeMetadataValue(filename)))
                    .build();

            s3Client.putObject(request, RequestBody.fromInputStream(content, size));

            log.debug("Stored file to S3: partition={}, fileId={}, size={}, key={}",
                    partition, fileId, size, key);

            return fileId;
        } catch (S3Exception e) {
            log.error("S3 error while storing file: partition={}, filename={}, errorCode={}",
                    partition, filename, e.awsErrorDetails().errorCode(), e);
            throw new S3FileStorageException("S3 error while storing file", e);
        }
    }

    // Retrieval (persisted files)
    @Override
    public Optional<FileMetadata> getMetadata(String partition, String fileId) {
        String key = buildFileKey(partition, fileId);
        return getObjectMetadata(key);
    }

    @Override
    public InputStream getInputStream(String partition, String fileId) throws FileNotFoundException {
        String key = buildFileKey(partition, fileId);
        return getObjectInputStream(key, fileId);
    }

    @Override
    public RangeSupport rangeSupport() {
        // S3 honors HTTP Range requests natively via the Range header on GetObject.
        return RangeSupport.NATIVE;
    }

    @Override
    public InputStream openRange(String partition, String fileId, long offset, long length)
            throws FileNotFoundException {
        // A negative offset or non-positive length is rejected before any request is made.
        if (offset < 0 || length <= 0) {
            throw new IllegalArgumentException(
                    "Invalid range: offset=" + offset + ", length=" + length);
        }
        String key = buildFileKey(partition, fileId);
        // HTTP Range header: "bytes=start-end", both inclusive. If the end
        // overflows, clamp it to Long.MAX_VALUE.
        long last = (offset + length - 1) < 0 ? Long.MAX_VALUE : offset + length - 1;
        try {
            log.debug("Opening S3 object range: bucket={}, key={}, offset={}, length={}",
                    bucket, key, offset, length);
            return s3Client.getObject(GetObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .range("bytes=" + offset + "-" + last)
                    .build());
        } catch (NoSuchKeyException e) {
            throw new FileNotFoundException("File not found in S3: " + fileId);
        } catch (S3Exception e) {
            if (e.statusCode() == 416) {
                // Range Not Satisfiable: caller asked beyond object end. Return
                // an empty stream rather than throwing.
                return InputStream.nullInputStream();
            }
            log.error("S3 error while getting object range: key={}, errorCode={}",
                    key, e.awsErrorDetails().errorCode(), e);
            throw new S3FileStorageException("S3 error while getting object range", e);
        }
    }

    @Override
    public boolean exists(String partition, String fileId) {
        String key = buildFileKey(partition, fileId);
        return objectExists(key);
    }

    @Override
    public void delete(String partition, String fileId) {
        String key = buildFileKey(partition, fileId);
        deleteObject(key);
        log.debug("Deleted file from S3: partition={}, fileId={}", partition, fileId);
    }

    @Override
    public String getUrl(String partition, String fileId) {
        // Priority 1: Presigned download URL
        if (presignedDownloadEnabled) {
            // A presigned URL takes precedence even when cdnUrl is also set.
            return createPresignedDownloadUrl(partition, fileId);
        }

        // Priority 2: CDN URL
        if (cdnUrl != null && !cdnUrl.isBlank()) {
            String key = buildFileKey(partition, fileId);
            // Example: keyPrefix "myapp", partition "docs", fileId "abc" give
            // "{cdnUrl}/myapp/files/docs/abc". The keyPrefix is part of the path, so the CDN
            // origin must map to the bucket root.
            return cdnUrl + "/" + key;
        }

        // Priority 3: Not configured - throw exception
        throw new UnsupportedOperationException(
                "S3FileStorage.getUrl() requires either presignedDownloadEnabled=true or cdnUrl to be set. " +
                        "File downloads should be implemented by business layer controllers for proper access control.");
    }

    @Override
    public String getStorageType() {
        return "s3";
    }

    // ==================== Presigned URL Methods ====================

    /**
     * Creates a presigned PUT URL for direct client upload.
     */
    private String createPresignedUploadUrl(String key, String contentType) {
        // The content type becomes part of the signature, so the client's PUT must send the same
        // Content-Type header. No length is signed, so the upload size is not bound by this URL.
        PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .contentType(contentType)
                .build();

        PutObjectPresignRequest presignRequest = PutObjectPresignRequest.builder()
                .signatureDuration(presignedUrlExpiration)
                .putObjectRequest(putRequest)
                .build();

        // The URL is computed locally from the presigner's credentials. It does not check that the
        // key exists, and it stays usable for presignedUrlExpiration.
        return s3Presigner.presignPutObject(presignRequest).url().toString();
    }

    /**
     * Creates a presigned GET URL for direct client download.
     */
    private String createPresignedDownloadUrl(String partition, String fileId) {
        String key = buildFileKey(partition, fileId);
        return createPresignedDownloadUrlForKey(key);
    }

    /**
     * Creates a presigned GET URL for a specific S3 key.
     */
    private String createPresignedDownloadUrlForKey(String key) {
        GetObjectRequest getRequest = GetObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build();

        GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
                .signatureDuration(presignedUrlExpiration)
                .getObjectRequest(getRequest)
                .build();

        return s3Presigner.presignGetObject(presignRequest).url().toString();
    }

    /**
     * Returns whether presigned upload is enabled.
     */
    public boolean isPresignedUploadEnabled() {
        return presignedUploadEnabled;
    }

    // ==================== Private Helper Methods ====================

    private String buildStagingKey(String partition, String tempId) {
        // Example: keyPrefix "myapp", partition "docs", tempId "2025-01-31/{uuid}" give
        // "myapp/staging/docs/2025-01-31/{uuid}". A null or blank prefix adds no leading segment.
        // Partition and id are checked by StorageKeys before use.
        StringBuilder sb = new StringBuilder();
        if (keyPrefix != null && !keyPrefix.isBlank()) {
            sb.append(keyPrefix).append("/");
        }
        sb.append(STAGING_PREFIX).append("/")
                .append(StorageKeys.requirePartition(partition)).append("/")
                .append(StorageKeys.requireId(tempId));
        return sb.toString();
    }

    private String buildFileKey(String partition, String fileId) {
        // Same layout as staging keys, under "files". Example: "myapp/files/docs/abc", or
        // "files/docs/abc" without a prefix.
        StringBuilder sb = new StringBuilder();
        if (keyPrefix != null && !keyPrefix.isBlank()) {
            sb.append(keyPrefix).append("/");
        }
        sb.append(FILES_PREFIX).append("/")
                .append(StorageKeys.requirePartition(partition)).append("/")
                .append(StorageKeys.requireId(fileId));
        return sb.toString();
    }

    private Optional<FileMetadata> getObjectMetadata(String key) {
        try {
            HeadObjectResponse response = s3Client.headObject(HeadObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .build());

            // Without stored metadata, the name falls back to the last key segment: the fileId for
            // persisted files, or the UUID part of a tempId.
            // Stored names are URL-encoded by sanitizeMetadataValue, so they are decoded here.
            String stored = response.metadata().get(META_ORIGINAL_FILENAME);
            String filename = stored != null ? URLDecoder.decode(stored, StandardCharsets.UTF_8) : extractFilenameFromKey(key);
            String contentType = response.contentType() != null ? response.contentType() : "application/octet-stream";
            // When S3 reports no Content-Length, the size is reported as 0 rather than unknown.
            long size = response.contentLength() != null ? response.contentLength() : 0;

            return Optional.of(new FileMetadata(filename, contentType, size));
        } catch (NoSuchKeyException e) {
            return Optional.empty();
        } catch (S3Exception e) {
            // S3 errors other than a missing key also yield empty, so callers cannot tell an
            // access or service failure from a missing object.
            log.warn("S3 error while getting metadata: key={}, errorCode={}",
                    key, e.awsErrorDetails().errorCode(), e);
            return Optional.empty();
        }
    }

    private InputStream getObjectInputStream(String key, String identifier) throws FileNotFoundException {
        try {
            log.debug("Opening S3 object stream: bucket={}, key={}", bucket, key);
            return s3Client.getObject(GetObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .build());
        } catch (NoSuchKeyException e) {
            throw new FileNotFoundException("File not found in S3: " + identifier);
        } catch (S3Exception e) {
            log.error("S3 error while getting object: key={}, errorCode={}",
                    key, e.awsErrorDetails().errorCode(), e);
            throw new S3FileStorageException("S3 error while getting object", e);
        }
    }

    private boolean objectExists(String key) {
        try {
            s3Client.headObject(HeadObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .build());
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        } catch (S3Exception e) {
            // Any S3 error other than a missing key is also reported as "does not exist".
            log.warn("S3 error while checking existence: key={}, errorCode={}",
                    key, e.awsErrorDetails().errorCode());
            return false;
        }
    }

    /**
     * This never throws for S3 errors; they are only logged. Deleting an absent key succeeds in
     * S3, so calling this for a sidecar that was never written is harmless.
     */
    private void deleteObject(String key) {
        try {
            s3Client.deleteObject(DeleteObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .build());
        } catch (S3Exception e) {
            log.warn("S3 error while deleting object: key={}, errorCode={}",
                    key, e.awsErrorDetails().errorCode(), e);
        }
    }

    private String extractFilenameFromKey(String key) {
        // Example: "myapp/files/docs/abc" gives "abc". A key without '/' is returned whole.
        int lastSlash = key.lastIndexOf('/');
        return lastSlash >= 0 ? key.substring(lastSlash + 1) : key;
    }

    /**
     * Writes a plain-text sidecar file alongside the staging object so that
     * original-filename and content-type are recoverable even when the staging
     * object itself carries no such metadata.
     */
    private void writeStagingSidecar(String partition, String tempId, String filename, String contentType, long size) {
        try {
            String metaKey = buildStagingKey(partition, tempId) + META_SUFFIX;
            // A null filename is written as an empty value, which readStagingSidecar turns back
            // into null. A null content type is written as "application/octet-stream".
            String body = "original-filename=" + (filename != null ? filename : "") + "\n"
                    + "content-type=" + (contentType != null ? contentType : "application/octet-stream") + "\n"
                    + "size=" + size + "\n";
            s3Client.putObject(
                    PutObjectRequest.builder().bucket(bucket).key(metaKey).build(),
                    RequestBody.fromString(body, StandardCharsets.UTF_8));
        } catch (S3Exception e) {
            log.warn("Failed to write staging metadata sidecar to S3: tempId={}, errorCode={}",
                    tempId, e.awsErrorDetails().errorCode());
        }
    }

    /**
     * Reads the plain-text sidecar file written by {@link #writeStagingSidecar}.
     *
     * @return array of {originalFilename, contentType}; either element may be null if missing
     */
    private String[] readStagingSidecar(String partition, String tempId) {
        String metaKey = buildStagingKey(partition, tempId) + META_SUFFIX;
        try (InputStream is = s3Client.getObject(
                GetObjectRequest.builder().bucket(bucket).key(metaKey).build())) {
            String content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            String filename = null;
            String contentType = null;
            for (String line : content.split("\n")) {
                // Only lines with a non-empty key before the first '=' count, and the value keeps
                // any later '=' signs. For example, "content-type=text/plain; charset=utf-8" gives
                // the value "text/plain; charset=utf-8". The size line is written but never read
                // back.
                int idx = line.indexOf('=');
                if (idx > 0) {
                    String k = line.substring(0, idx).trim();
                    String v = line.substring(idx + 1).trim();
                    if (META_ORIGINAL_FILENAME.equals(k)) filename = v.isEmpty() ? null : v;
                    else if (META_CONTENT_TYPE.equals(k)) contentType = v.isEmpty() ? null : v;
                }
            }
            return new String[]{filename, contentType};
        } catch (NoSuchKeyException e) {
            return new String[]{null, null};
        } catch (Exception e) {
            log.debug("Failed to read staging metadata sidecar from S3: tempId={}", tempId, e);
            return new String[]{null, null};
        }
    }

    private String sanitizeMetadataValue(String value) {
        // A null value is stored as an empty string, so the metadata map never holds null.
        if (value == null) return "";
        try {
            // URL encode for non-ASCII characters
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Fallback: replace non-printable-ASCII characters
            return value.replaceAll("[^\\x20-\\x7E]", "_");
        }
    }

    private void validateFileSize(long size) {
        // A maxFileSize of 0 or below disables the check. Example: max 10485760 with size 10485761
        // throws; size 10485760 passes.
        if (maxFileSize > 0 && size > maxFileSize) {
            log.warn("File too large: size={}, max={}", size, maxFileSize);
            throw new FileTooLargeException(size, maxFileSize);
        }
    }

    // ==================== Exception ====================

    public static class S3FileStorageException extends FileStorageException {
        /**
         * Wraps S3 errors from store, persist, completeStagingUpload and the stream methods, so
         * callers can catch the FileStorageException base type.
         */
        public S3FileStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // ==================== Builder ====================

    public static class Builder {
        private S3Client s3Client;
        private S3Presigner s3Presigner;
        private String bucket;
        private String keyPrefix;
        private String cdnUrl;
        private boolean presignedUploadEnabled;
        private boolean presignedDownloadEnabled;
        private Duration presignedUrlExpiration;
        private long maxFileSize;
        private FileIdGenerator idGenerator;

        /**
         * Sets the S3 client.
         *
         * @param s3Client the AWS S3 client
         * @return this builder
         */
        public Builder s3Client(S3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        /**
         * Sets the S3 presigner for generating presigned URLs.
         * Required when {@link #presignedUploadEnabled(boolean)} or {@link #presignedDownloadEnabled(boolean)} is true.
         *
         * @param s3Presigner the AWS S3 presigner
         * @return this builder
         */
        public Builder s3Presigner(S3Presigner s3Presigner) {
            this.s3Presigner = s3Presigner;
            return this;
        }

        /**
         * Sets the S3 bucket name.
         *
         * @param bucket the bucket name
         * @return this builder
         */
        public Builder bucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        /**
         * Sets the key prefix (optional).
         * Useful for organizing files within a bucket.
         *
         * @param keyPrefix the key prefix (e.g., "myapp")
         * @return this builder
         */
        public Builder keyPrefix(String keyPrefix) {
            this.keyPrefix = keyPrefix;
            return this;
        }

        /**
         * Sets the optional CDN base URL.
         * Used by getUrl() when presigned download is disabled.
         *
         * @param cdnUrl the CDN base URL (e.g., "https://cdn.example.com")
         * @return this builder
         */
        public Builder cdnUrl(String cdnUrl) {
            this.cdnUrl = cdnUrl;
            return this;
        }

        /**
         * Enables or disables presigned URL for upload.
         * When enabled, clients upload directly to S3, bypassing the application server.
         *
         * @param presignedUploadEnabled true to enable presigned upload URLs
         * @return this builder
         */
        public Builder presignedUploadEnabled(boolean presignedUploadEnabled) {
            this.presignedUploadEnabled = presignedUploadEnabled;
            return this;
        }

        /**
         * Enables or disables presigned URL for download.
         * When enabled, clients download directly from S3, bypassing the application server.
         *
         * @param presignedDownloadEnabled true to enable presigned download URLs
         * @return this builder
         */
        public Builder presignedDownloadEnabled(boolean presignedDownloadEnabled) {
            this.presignedDownloadEnabled = presignedDownloadEnabled;
            return this;
        }

        /**
         * Sets the presigned URL expiration duration.
         * Default is 1 hour.
         *
         * @param presignedUrlExpiration the expiration duration
         * @return this builder
         */
        public Builder presignedUrlExpiration(Duration presignedUrlExpiration) {
            this.presignedUrlExpiration = presignedUrlExpiration;
            return this;
        }

        /**
         * Sets the presigned URL expiration using seconds.
         *
         * @param seconds the expiration time in seconds
         * @return this builder
         */
        public Builder presignedUrlExpirationSeconds(long seconds) {
            // This and presignedUrlExpiration(Duration) write the same field, so whichever is
            // called last wins. The value is not range-checked here.
            this.presignedUrlExpiration = Duration.ofSeconds(seconds);
            return this;
        }

        /**
         * Sets the maximum file size in bytes.
         * A value of 0 or negative means no limit.
         *
         * @param maxFileSize the maximum file size in bytes
         * @return this builder
         */
        public Builder maxFileSize(long maxFileSize) {
            // Left unset, this stays 0, meaning no size limit.
            this.maxFileSize = maxFileSize;
            return this;
        }

        /**
         * Sets the FileIdGenerator.
         * Defaults to a new {@link FileIdGenerator}.
         *
         * @param idGenerator the file ID generator
         * @return this builder
         */
        public Builder idGenerator(FileIdGenerator idGenerator) {
            this.idGenerator = idGenerator;
            return this;
        }

        /**
         * Builds the S3FileStorage instance.
         *
         * @return a new S3FileStorage instance
         */
        public S3FileStorage build() {
            return new S3FileStorage(this);
        }
    }
}
