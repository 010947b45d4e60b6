/*
 * Stores uploaded files on a remote SFTP server under a base directory with two trees: staging for
 * uploads in progress and files for kept content. Each file is a content object plus a sibling
 * ".meta" text file of URL-encoded key=value lines holding the original name, content type and
 * size. A staged upload usually runs prepareStaging, which writes metadata, then
 * completeStagingUpload, which writes bytes, then persist, which renames the bytes into the files
 * tree and rewrites the metadata; store skips staging. Every remote operation opens its own SSH
 * session through createSftpClient and closes it afterwards, except streams returned by readFile
 * and openRange, which own their session until closed.
 */
package io.ixlatra.appfuse.file.sftp;

import io.ixlatra.appfuse.file.FileIdGenerator;
import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.file.FileStorageException;
import io.ixlatra.appfuse.file.FileTooLargeException;
import io.ixlatra.appfuse.file.RangeSupport;
import io.ixlatra.appfuse.file.StorageKeys;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are built only through Builder; the constructor validates settings and creates the
 * base, staging and files directories on the server before returning.
 */
public class SftpFileStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(SftpFileStorage.class);

    /**
     * Directory name under basePath for uploads that are not yet persisted.
     */
    private static final String STAGING_PREFIX = "staging";

    /**
     * Directory name under basePath for persisted files.
     */
    private static final String FILES_PREFIX = "files";

    /**
     * Staging content gets ".bin" and metadata gets ".meta"; persisted content has no suffix and
     * its metadata is the content path plus ".meta".
     */
    private static final String BIN_SUFFIX = ".bin";
    private static final String META_SUFFIX = ".meta";
    /**
     * Keys of the metadata file; parseMetadata switches on these same constants, so renaming one
     * breaks reading of files already written.
     */
    private static final String META_ORIGINAL_FILENAME = "original-filename";
    private static final String META_CONTENT_TYPE = "content-type";
    private static final String META_SIZE = "size";

    private final SshClient sshClient;
    private final String host;
    private final int port;
    private final String username;
    /**
     * Used only when privateKeyPath is null or blank, because createSftpClient tries the key
     * first.
     */
    private final String password;
    private final String privateKeyPath;
    private final String privateKeyPassphrase;
    private final String basePath;
    private final long connectTimeout;
    /**
     * Zero or negative disables the size check in validateFileSize.
     */
    private final long maxFileSize;
    private final FileIdGenerator idGenerator;

    private SftpFileStorage(Builder builder) {
        this.sshClient = Objects.requireNonNull(builder.sshClient, "sshClient is required");
        this.host = Objects.requireNonNull(builder.host, "host is required");
        // Non-positive port or timeout falls back to 22 and 30000 ms, so a Builder value of 0
        // means default rather than an error.
        this.port = builder.port > 0 ? builder.port : 22;
        this.username = Objects.requireNonNull(builder.username, "username is required");
        this.password = builder.password;
        this.privateKeyPath = builder.privateKeyPath;
        this.privateKeyPassphrase = builder.privateKeyPassphrase;
        this.basePath = Objects.requireNonNull(builder.basePath, "basePath is required");
        this.connectTimeout = builder.connectTimeout > 0 ? builder.connectTimeout : 30_000L;
        this.maxFileSize = builder.maxFileSize;
        this.idGenerator = builder.idGenerator != null ? builder.idGenerator : new FileIdGenerator();

        // At least one credential is required; if both are given, the key is used and the password
        // is ignored.
        if (password == null && privateKeyPath == null) {
            throw new IllegalArgumentException("Either password or privateKeyPath must be provided");
        }

        // Each ensureDirectoryExists call opens and closes its own session, so construction makes
        // three connections; any failure, including authentication, is wrapped and the instance is
        // never created.
        try {
            ensureDirectoryExists(basePath);
            ensureDirectoryExists(basePath + "/" + STAGING_PREFIX);
            ensureDirectoryExists(basePath + "/" + FILES_PREFIX);
            log.info("SFTP storage initialized: basePath={}", basePath);
        } catch (Exception e) {
            log.error("Failed to initialize SFTP storage directories", e);
            throw new SftpFileStorageException("Failed to initialize SFTP storage", e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public StagingUploadInfo prepareStaging(String partition, String filename, String contentType, long size) {
        // The size here is the declared size from the client; the bytes sent later are not checked
        // against this limit.
        validateFileSize(size);

        // The temporary id is the local date, a slash and a random UUID, so staged objects are
        // grouped in one subdirectory per day; the slash is why the parent directory must be
        // created below.
        String tempId = LocalDate.now() + "/" + UUID.randomUUID().toString();
        try {
            String stagingContentPath = buildStagingContentPath(partition, tempId);
            ensureDirectoryExists(getParentPath(stagingContentPath));
            // Metadata is written now, before any content exists; getStagedMetadata and
            // existsStaged still report nothing until completeStagingUpload writes the .bin file.
            writeMetadata(buildStagingMetaPath(partition, tempId), buildMetadata(filename, contentType, size));
        } catch (IOException e) {
            log.error("Failed to write staging metadata to SFTP: partition={}, tempId={}", partition, tempId, e);
            throw new SftpFileStorageException("Failed to prepare SFTP staging metadata", e);
        }

        log.debug("Prepared SFTP staging upload: partition={}, tempId={}", partition, tempId);
        return StagingUploadInfo.applicationUpload(tempId, filename, contentType, size);
    }

    @Override
    public void completeStagingUpload(String partition, String tempId, InputStream content, long size) {
        try {
            String remotePath = buildStagingContentPath(partition, tempId);
            ensureDirectoryExists(getParentPath(remotePath));
            // The stream is copied to its end and left open for the caller; an existing staging
            // object at this path is overwritten because writeFile opens with Truncate. The size
            // argument is only logged here.
            writeFile(remotePath, content);
            log.debug("Completed staging upload to SFTP: partition={}, tempId={}, size={}, path={}",
                new Object[]{partition, tempId, size, remotePath});
        } catch (IOException e) {
            log.error("Failed to complete staging upload to SFTP: partition={}, tempId={}", partition, tempId, e);
            throw new SftpFileStorageException("Failed to complete staging upload to SFTP", e);
        }
    }

    @Override
    public Optional<FileMetadata> getStagedMetadata(String partition, String tempId) {
        String remotePath = buildStagingContentPath(partition, tempId);
        // Presence of the content file decides existence, so metadata from a prepareStaging call
        // without uploaded bytes yields empty.
        if (!fileExists(remotePath)) {
            return Optional.empty();
        }

        return readStagingMetadata(buildStagingMetaPath(partition, tempId));
    }

    @Override
    public InputStream getStagedInputStream(String partition, String tempId) throws FileNotFoundException {
        String remotePath = buildStagingContentPath(partition, tempId);
        return readFile(remotePath, tempId);
    }

    @Override
    public boolean existsStaged(String partition, String tempId) {
        String remotePath = buildStagingContentPath(partition, tempId);
        return fileExists(remotePath);
    }

    @Override
    public void deleteStaged(String partition, String tempId) {
        String remotePath = buildStagingContentPath(partition, tempId);
        String metaPath = buildStagingMetaPath(partition, tempId);
        // Both deletes swallow missing-file and transport errors, so this never throws and is safe
        // to repeat.
        deleteFile(remotePath);
        deleteFile(metaPath);
        log.debug("Deleted staging file from SFTP: partition={}, tempId={}", partition, tempId);
    }

    @Override
    public String persist(String partition, String tempId) {
        String stagingPath = buildStagingContentPath(partition, tempId);
        String stagingMetaPath = buildStagingMetaPath(partition, tempId);
        // Requires completed content; metadata without content is treated as not found.
        if (!fileExists(stagingPath)) {
            throw new IllegalArgumentException("Staging file not found: " + tempId);
        }

        // Metadata without an original-filename line parses to empty and is reported as invalid
        // staging data.
        FileMetadata metadata = readStagingMetadata(stagingMetaPath)
            .orElseThrow(() -> new IllegalArgumentException("Invalid staging metadata: " + tempId));
        // The permanent id comes from the stored original filename, not from the staging id, so
        // the same staged upload persisted twice yields two ids only if the generator differs per
        // call.
        String fileId = idGenerator.generateId(metadata.name());
        String targetPath = buildFilePath(partition, fileId);
        String targetMetaPath = targetPath + META_SUFFIX;
        try {
            ensureDirectoryExists(getParentPath(targetPath));
            // Rename moves the bytes on the server without copying; the metadata is then rewritten
            // rather than renamed because the permanent path uses a different naming scheme.
            renameFile(stagingPath, targetPath);
            writeMetadata(targetMetaPath, buildMetadata(metadata.name(), metadata.contentType(), metadata.size()));
            // After a successful rename this path no longer exists, and deleteFile ignores the
            // missing-file status silently.
            deleteFile(stagingPath);
            deleteFile(stagingMetaPath);
            log.debug("Persisted file in SFTP: partition={}, tempId={} -> fileId={}, path={}",
                new Object[]{partition, tempId, fileId, targetPath});
        } catch (IOException e) {
            log.error("Failed to persist file in SFTP: partition={}, tempId={}", partition, tempId, e);
            throw new SftpFileStorageException("Failed to persist file in SFTP", e);
        }
        return fileId;
    }

    @Override
    public String store(String partition, String filename, InputStream content, String contentType, long size) {
        // Checks the declared size before opening any connection, so an oversized request costs no
        // round trip.
        validateFileSize(size);
        String fileId = idGenerator.generateId(filename);
        String remotePath = buildFilePath(partition, fileId);
        String metaPath = remotePath + META_SUFFIX;
        try {
            ensureDirectoryExists(getParentPath(remotePath));
            // Content is written before metadata; getMetadata keys existence on the content file,
            // so a failure between the two leaves a file that exists but has empty metadata.
            writeFile(remotePath, content);
            String metadata = buildMetadata(filename, contentType, size);
            writeMetadata(metaPath, metadata);
            log.debug("Stored file to SFTP: partition={}, fileId={}, size={}, path={}",
                new Object[]{partition, fileId, size, remotePath});
        } catch (IOException e) {
            log.error("Failed to store file to SFTP: partition={}, filename={}", partition, filename, e);
            throw new SftpFileStorageException("Failed to store file to SFTP", e);
        }
        return fileId;
    }

    @Override
    public Optional<FileMetadata> getMetadata(String partition, String fileId) {
        String remotePath = buildFilePath(partition, fileId);
        String metaPath = remotePath + META_SUFFIX;
        // Returns empty when the content is missing, when the .meta file is missing or unreadable,
        // or when it has no original-filename entry.
        return readPermanentMetadata(remotePath, metaPath);
    }

    @Override
    public InputStream getInputStream(String partition, String fileId) throws FileNotFoundException {
        String remotePath = buildFilePath(partition, fileId);
        // The returned stream holds an open SSH session that is released only when the caller
        // closes it.
        return readFile(remotePath, fileId);
    }

    @Override
    public RangeSupport rangeSupport() {
        return RangeSupport.NATIVE;
    }

    @Override
    public InputStream openRange(String partition, String fileId, long offset, long length) throws FileNotFoundException {
        // Zero length is rejected as well as negative values; a range past the end of the file is
        // allowed and simply ends early.
        if (offset < 0 || length <= 0) {
            throw new IllegalArgumentException("Invalid range: offset=" + offset + ", length=" + length);
        }
        String remotePath = buildFilePath(partition, fileId);
        SftpClient sftp = null;
        try {
            sftp = createSftpClient();
            // The file handle and client are handed to the returned stream, which closes both;
            // they are closed here only on the error paths.
            SftpClient.CloseableHandle handle = sftp.open(remotePath, SftpClient.OpenMode.Read);
            return new SftpRangeInputStream(sftp, handle, offset, length);
        } catch (SftpException e) {
            closeQuietly(sftp);
            // Only the no-such-file status maps to FileNotFoundException; permission and other
            // SFTP errors become SftpFileStorageException.
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                throw new FileNotFoundException("File not found in SFTP: " + fileId);
            }
            throw new SftpFileStorageException("Failed to read file range from SFTP: " + fileId, e);
        } catch (IOException e) {
            closeQuietly(sftp);
            throw new SftpFileStorageException("Failed to read file range from SFTP: " + fileId, e);
        }
    }

    /**
     * Used on error paths so that a close failure does not hide the original exception.
     */
    private static void closeQuietly(SftpClient sftp) {
        if (sftp == null) {
            return;
        }
        try {
            sftp.close();
        } catch (IOException ignored) {
            // Best-effort cleanup only.
        }
    }

    @Override
    public boolean exists(String partition, String fileId) {
        String remotePath = buildFilePath(partition, fileId);
        return fileExists(remotePath);
    }

    @Override
    public void delete(String partition, String fileId) {
        String remotePath = buildFilePath(partition, fileId);
        String metaPath = remotePath + META_SUFFIX;
        deleteFile(remotePath);
        deleteFile(metaPath);
        log.debug("Deleted file from SFTP: partition={}, fileId={}", partition, fileId);
    }

    @Override
    public String getUrl(String partition, String fileId) {
        // Always throws; callers must stream content through getInputStream or openRange.
        throw new UnsupportedOperationException(
            "SftpFileStorage does not support URL access. File downloads should be implemented by business layer controllers for proper access control.");
    }

    @Override
    public String getStorageType() {
        return "sftp";
    }

    private SftpClient createSftpClient() throws IOException {
        // A fresh session is opened per call and must authenticate within connectTimeout; verify
        // throws if the connect future does not complete in time.
        ClientSession session = sshClient.connect(username, host, port)
            .verify(connectTimeout, TimeUnit.MILLISECONDS)
            .getSession();
        try {
            // A blank key path falls through to password authentication.
            if (privateKeyPath != null && !privateKeyPath.isBlank()) {
                Path keyPath = Paths.get(privateKeyPath);
                KeyPair keyPair = loadKeyPair(keyPath);
                session.addPublicKeyIdentity(keyPair);
            } else if (password != null) {
                session.addPasswordIdentity(password);
            }

            session.auth().verify(connectTimeout, TimeUnit.MILLISECONDS);
            // singleSessionInstance ties the session to the client, so closing the returned client
            // also closes the session.
            return SftpClientFactory.instance().createSftpClient(session).singleSessionInstance();
        } catch (IOException | RuntimeException e) {
            // On any failure after connecting, the session is closed at once so it is not leaked.
            session.close(true);
            throw e;
        }
    }

    /**
     * Reads key pairs from a local file, decrypting with the passphrase when one is configured,
     * and returns the first pair found.
     */
    private KeyPair loadKeyPair(Path keyPath) throws IOException {
        try (InputStream is = Files.newInputStream(keyPath)) {
            Iterable<KeyPair> keyPairs = SecurityUtils.loadKeyPairIdentities(
                null,
                () -> keyPath.toString(),
                is,
                privateKeyPassphrase != null
                    ? FilePasswordProvider.of(privateKeyPassphrase)
                    : null
            );
            if (keyPairs == null || !keyPairs.iterator().hasNext()) {
                throw new IOException("No key pairs found in: " + keyPath);
            }
            return keyPairs.iterator().next();
        } catch (GeneralSecurityException e) {
            // Security errors are rewrapped as IOException so callers deal with one checked type.
            throw new IOException("Failed to load private key: " + keyPath, e);
        }
    }

    private void writeFile(String remotePath, InputStream content) throws IOException {
        // Create, Write and Truncate together overwrite any existing file completely, so a shorter
        // rewrite leaves no trailing old bytes.
        try (SftpClient sftp = createSftpClient();
             OutputStream os = sftp.write(
                 remotePath,
                 EnumSet.of(
                     SftpClient.OpenMode.Create,
                     SftpClient.OpenMode.Write,
                     SftpClient.OpenMode.Truncate
                 )
             )) {
            content.transferTo(os);
        }
    }

    private void renameFile(String sourcePath, String targetPath) throws IOException {
        try (SftpClient sftp = createSftpClient()) {
            sftp.rename(sourcePath, targetPath);
        }
    }

    /**
     * The identifier is used only in error messages so they show the caller's id rather than the
     * remote path.
     */
    private InputStream readFile(String remotePath, String identifier) throws FileNotFoundException {
        SftpClient sftp = null;
        try {
            sftp = createSftpClient();
            // The client is not closed on success; SftpInputStream closes it together with the
            // read stream.
            return new SftpInputStream(sftp, sftp.read(remotePath));
        } catch (SftpException e) {
            closeQuietly(sftp);
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                throw new FileNotFoundException("File not found in SFTP: " + identifier);
            }
            throw new SftpFileStorageException("Failed to read file from SFTP: " + identifier, e);
        } catch (IOException e) {
            closeQuietly(sftp);
            throw new SftpFileStorageException("Failed to read file from SFTP: " + identifier, e);
        }
    }

    /**
     * Any failure counts as absent, so a transport or permission error makes a file look missing;
     * only errors other than no-such-file are logged.
     */
    private boolean fileExists(String remotePath) {
        try (SftpClient sftp = createSftpClient()) {
            sftp.stat(remotePath);
            return true;
        } catch (SftpException e) {
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            log.warn("SFTP error while checking file existence: path={}", remotePath, e);
            return false;
        } catch (IOException e) {
            log.warn("Failed to check file existence in SFTP: path={}", remotePath, e);
            return false;
        }
    }

    /**
     * Never throws: a missing file is ignored quietly and other errors are only logged, so callers
     * cannot tell if a delete failed.
     */
    private void deleteFile(String remotePath) {
        try (SftpClient sftp = createSftpClient()) {
            sftp.remove(remotePath);
        } catch (SftpException e) {
            if (e.getStatus() != SftpConstants.SSH_FX_NO_SUCH_FILE) {
                log.warn("SFTP error while deleting file: path={}", remotePath, e);
            }
        } catch (IOException e) {
            log.warn("Failed to delete file from SFTP: path={}", remotePath, e);
        }
    }

    private void ensureDirectoryExists(String remotePath) throws IOException {
        try (SftpClient sftp = createSftpClient()) {
            createDirectoryRecursive(sftp, remotePath);
        }
    }

    /**
     * Stats the path and, on no-such-file, creates parents first by recursion and then the path
     * itself; for example "/a/b/c" with only "/a" present creates "/a/b" then "/a/b/c". A relative
     * path without a slash has a null parent and is created directly.
     */
    private void createDirectoryRecursive(SftpClient sftp, String path) throws IOException {
        if (path == null || path.isEmpty() || path.equals("/")) {
            return;
        }
        try {
            sftp.stat(path);
        } catch (SftpException e) {
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                String parent = getParentPath(path);
                // Stops recursion when no parent exists, keeping the walk bounded by the number of
                // slashes.
                if (parent != null && !parent.equals(path)) {
                    createDirectoryRecursive(sftp, parent);
                }
                try {
                    // A mkdir that fails is accepted if the directory exists on a second stat,
                    // which covers two uploads creating the same date directory at once; otherwise
                    // the mkdir error is rethrown.
                    sftp.mkdir(path);
                } catch (SftpException mkdirError) {
                    // Another upload may have created it in the meantime.
                    try {
                        sftp.stat(path);
                    } catch (IOException statError) {
                        throw mkdirError;
                    }
                }
            } else {
                // Statuses other than no-such-file, such as permission denied, abort the creation.
                throw e;
            }
        }
    }

    /**
     * The filename is URL-encoded so that newlines and "=" in it cannot break the line format; for
     * example "a b=c.txt" is stored as "a+b%3Dc.txt". Size is written exactly as passed.
     */
    private String buildMetadata(String filename, String contentType, long size) {
        return META_ORIGINAL_FILENAME + "=" + sanitizeMetadataValue(filename) + "\n" +
            META_CONTENT_TYPE + "=" + normalizeContentType(contentType) + "\n" +
            META_SIZE + "=" + size + "\n";
    }

    private void writeMetadata(String metaPath, String metadata) throws IOException {
        try (SftpClient sftp = createSftpClient();
             OutputStream os = sftp.write(
                 metaPath,
                 EnumSet.of(
                     SftpClient.OpenMode.Create,
                     SftpClient.OpenMode.Write,
                     SftpClient.OpenMode.Truncate
                 )
             )) {
            os.write(metadata.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Optional<FileMetadata> readStagingMetadata(String metaPath) {
        return readMetadataContent(metaPath).flatMap(this::parseMetadata);
    }

    /**
     * Existence of the content file is checked first so that a leftover .meta without content is
     * not reported.
     */
    private Optional<FileMetadata> readPermanentMetadata(String remotePath, String metaPath) {
        if (!fileExists(remotePath)) {
            return Optional.empty();
        }
        return readMetadataContent(metaPath).flatMap(this::parseMetadata);
    }

    /**
     * Missing, unreadable and unreachable metadata all collapse to empty; only errors other than
     * no-such-file are logged.
     */
    private Optional<String> readMetadataContent(String metaPath) {
        try (SftpClient sftp = createSftpClient();
             InputStream is = sftp.read(metaPath)) {
            return Optional.of(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (SftpException e) {
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                return Optional.empty();
            }
            log.warn("SFTP error while reading metadata: path={}", metaPath, e);
            return Optional.empty();
        } catch (IOException e) {
            log.warn("Failed to read metadata from SFTP: path={}", metaPath, e);
            return Optional.empty();
        }
    }

    /**
     * Parses line by line, splitting at the first "=", so later "=" characters stay in the value;
     * lines with no key or no "=" and unknown keys are skipped. Content type defaults to
     * application/octet-stream and size to 0 when absent or not a valid long. A result is returned
     * only if an original-filename line was present.
     */
    private Optional<FileMetadata> parseMetadata(String content) {
        String filename = null;
        String contentType = "application/octet-stream";
        long size = 0;

        for (String line : content.split("\n")) {
            int idx = line.indexOf('=');
            // idx > 0 also skips a line starting with "=", which would have an empty key.
            if (idx > 0) {
                String key = line.substring(0, idx).trim();
                String value = line.substring(idx + 1).trim();
                switch (key) {
                    case META_ORIGINAL_FILENAME -> filename = decodeMetadataValue(value);
                    case META_CONTENT_TYPE -> contentType = normalizeContentType(value);
                    case META_SIZE -> {
                        try {
                            size = Long.parseLong(value);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        }

        if (filename != null) {
            return Optional.of(new FileMetadata(filename, contentType, size));
        }
        return Optional.empty();
    }

    /**
     * Both path parts pass through StorageKeys checks before being joined, so partition and id
     * values those checks reject never reach the server path.
     */
    private String buildStagingBasePath(String partition, String tempId) {
        return basePath + "/" + STAGING_PREFIX + "/" + StorageKeys.requirePartition(partition)
            + "/" + StorageKeys.requireId(tempId);
    }

    private String buildStagingContentPath(String partition, String tempId) {
        return buildStagingBasePath(partition, tempId) + BIN_SUFFIX;
    }

    private String buildStagingMetaPath(String partition, String tempId) {
        return buildStagingBasePath(partition, tempId) + META_SUFFIX;
    }

    private String buildFilePath(String partition, String fileId) {
        return basePath + "/" + FILES_PREFIX + "/" + StorageKeys.requirePartition(partition)
            + "/" + StorageKeys.requireId(fileId);
    }

    /**
     * Returns everything before the last slash, or null when the only slash is at index 0 or there
     * is none; "/data/files/p/x" gives "/data/files/p", while "/data" and "data" give null.
     */
    private String getParentPath(String path) {
        int lastSlash = path.lastIndexOf('/');
        return lastSlash > 0 ? path.substring(0, lastSlash) : null;
    }

    /**
     * Null filenames are stored as an empty value, which parseMetadata reads back as an empty name
     * rather than a missing one.
     */
    private String sanitizeMetadataValue(String value) {
        if (value == null) {
            return "";
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * URLDecoder turns "+" back into a space, matching URLEncoder; a malformed escape such as
     * "%zz" makes the raw value be returned unchanged.
     */
    private String decodeMetadataValue(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Blank or null types become application/octet-stream on both write and read, so stored
     * metadata never has an empty type.
     */
    private String normalizeContentType(String contentType) {
        return contentType == null || contentType.isBlank()
            ? "application/octet-stream"
            : contentType.trim();
    }

    private void validateFileSize(long size) {
        // With maxFileSize 100, size 100 passes and size 101 throws; with maxFileSize 0 nothing is
        // rejected.
        if (maxFileSize > 0 && size > maxFileSize) {
            log.warn("File too large: size={}, max={}", size, maxFileSize);
            throw new FileTooLargeException(size, maxFileSize);
        }
    }

    /**
     * Wraps a read stream so that closing it also releases the SFTP client and its session.
     */
    private static class SftpInputStream extends FilterInputStream {
        private final SftpClient sftpClient;

        SftpInputStream(SftpClient sftpClient, InputStream in) {
            super(in);
            this.sftpClient = sftpClient;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                sftpClient.close();
            }
        }
    }

    /**
     * Reads at most length bytes from an open handle starting at offset, issuing positional reads
     * so no seek state is held on the server.
     */
    private static final class SftpRangeInputStream extends InputStream {
        private final SftpClient sftpClient;
        private final SftpClient.CloseableHandle handle;
        private long position;
        private long remaining;
        private boolean closed;

        SftpRangeInputStream(SftpClient sftpClient, SftpClient.CloseableHandle handle, long offset, long length) {
            this.sftpClient = sftpClient;
            this.handle = handle;
            this.position = offset;
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            // Masks the byte to 0–255 so a 0xFF byte is not mistaken for end of stream.
            return n <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            if (len == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }
            // The request is capped by remaining; the cast is within int range because the minimum
            // never exceeds len. For offset 10 and length 5, a read of 8 asks for 5 bytes at
            // position 10, leaving remaining 0 so the next call returns -1.
            int n = sftpClient.read(handle, position, b, off, (int) Math.min(len, remaining));
            // End of file before the range is used up ends the stream for good by zeroing
            // remaining.
            if (n <= 0) {
                remaining = 0;
                return -1;
            }
            position += n;
            remaining -= n;
            return n;
        }

        @Override
        public void close() throws IOException {
            // The flag makes close idempotent so the handle and client are not closed twice.
            if (closed) {
                return;
            }
            closed = true;
            try {
                handle.close();
            } finally {
                sftpClient.close();
            }
        }
    }

    /**
     * Collects settings for the constructor; null host, username, basePath or sshClient fail at
     * build time, and an unset idGenerator gets a new FileIdGenerator.
     */
    public static class Builder {
        private SshClient sshClient;
        private String host;
        private int port = 22;
        private String username;
        private String password;
        private String privateKeyPath;
        private String privateKeyPassphrase;
        private String basePath;
        private long connectTimeout = 30_000L;
        /**
         * Left at 0 by default, which disables the size limit.
         */
        private long maxFileSize;
        private FileIdGenerator idGenerator;

        public Builder sshClient(SshClient sshClient) {
            this.sshClient = sshClient;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder privateKeyPath(String privateKeyPath) {
            this.privateKeyPath = privateKeyPath;
            return this;
        }

        public Builder privateKeyPassphrase(String privateKeyPassphrase) {
            this.privateKeyPassphrase = privateKeyPassphrase;
            return this;
        }

        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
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

        public SftpFileStorage build() {
            return new SftpFileStorage(this);
        }
    }

    /**
     * Wraps SFTP and I/O failures in the storage exception type used by FileStorage callers,
     * keeping the original cause.
     */
    public static class SftpFileStorageException extends FileStorageException {

        public SftpFileStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
