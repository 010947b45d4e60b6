/*
 * Removes expired staging files over SFTP: run opens one authenticated session through
 * createSftpClient, then cleanupDirectory walks the staging tree below basePath depth-first. Files
 * in each directory are grouped by name with any .bin or .meta suffix stripped, and a group is
 * removed only once its newest modification time falls before the cutoff. After a subdirectory's
 * contents are processed, it is also removed if the server allows it. Listing and delete errors
 * are logged and skipped, so a single run never throws, and the Builder fills in defaults and
 * validates settings before any connection is made.
 */
package io.ixlatra.appfuse.file.sftp;

import io.ixlatra.appfuse.file.StagingCleanupTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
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
 * SFTP staging cleanup task.
 * Deletes expired staging entries below {@code basePath/staging}. A staging object's
 * {@code .bin} and {@code .meta} files are treated as one group and removed together once the
 * newest of them is older than the retention period.
 *
 * <p>Either a password or a private key path must be configured.
 */
public class SftpStagingCleanupTask implements StagingCleanupTask {

    private static final Logger log = LoggerFactory.getLogger(SftpStagingCleanupTask.class);

    private static final String STAGING_PREFIX = "staging";
    private static final String BIN_SUFFIX = ".bin";
    private static final String META_SUFFIX = ".meta";

    private final SshClient sshClient;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String privateKeyPath;
    private final String privateKeyPassphrase;
    private final String basePath;
    private final long connectTimeout;
    private final Duration retentionPeriod;
    private final Clock clock;

    private SftpStagingCleanupTask(Builder builder) {
        this.sshClient = Objects.requireNonNull(builder.sshClient, "sshClient is required");
        this.host = Objects.requireNonNull(builder.host, "host is required");
        // Zero or negative ports fall back to 22, so port(0) still connects on 22.
        this.port = builder.port > 0 ? builder.port : 22;
        this.username = Objects.requireNonNull(builder.username, "username is required");
        this.password = builder.password;
        this.privateKeyPath = builder.privateKeyPath;
        this.privateKeyPassphrase = builder.privateKeyPassphrase;
        this.basePath = Objects.requireNonNull(builder.basePath, "basePath is required");
        // Timeout is in milliseconds and is used for both the connect and the authentication wait;
        // zero or negative means 30000.
        this.connectTimeout = builder.connectTimeout > 0 ? builder.connectTimeout : 30000;
        // A null period becomes 24 hours, while retentionPeriodHours(0) or any negative duration
        // is rejected on the next line when build is called.
        this.retentionPeriod = builder.retentionPeriod != null ? builder.retentionPeriod : Duration.ofHours(24);
        if (retentionPeriod.isNegative() || retentionPeriod.isZero()) {
            throw new IllegalArgumentException("retentionPeriod must be positive");
        }
        this.clock = builder.clock != null ? builder.clock : Clock.systemUTC();

        // A blank privateKeyPath passes this check, but createSftpClient treats it as absent and
        // falls back to the password.
        if (password == null && privateKeyPath == null) {
            throw new IllegalArgumentException("Either password or privateKeyPath must be provided");
        }
    }

    /**
     * Creates a new builder.
     *
     * @return builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void run() {
        log.info("Starting SFTP staging cleanup, retentionPeriod={}", retentionPeriod);

        // With a clock reading T and 24 hours of retention, the cutoff is T minus 24h: a group
        // whose newest file is 25h old is deleted, one 23h old is kept.
        Instant cutoff = Instant.now(clock).minus(retentionPeriod);
        // A basePath of "data" gives "data/staging"; only directories below this path are removed,
        // never this path itself.
        String stagingPath = basePath + "/" + STAGING_PREFIX;
        int deletedCount = 0;

        // Closing the client at the end of the block also ends the session, because
        // createSftpClient builds it as a single-session instance.
        try (SftpClient sftp = createSftpClient()) {
            deletedCount = cleanupDirectory(sftp, stagingPath, cutoff);
            log.info("SFTP staging cleanup completed, deletedCount={}", deletedCount);

        } catch (IOException e) {
            log.error("SFTP staging cleanup failed", e);
        }
    }

    /**
     * Returns the number of files removed in path and all its subdirectories; it never throws, and
     * a listing failure returns whatever was counted before it.
     */
    private int cleanupDirectory(SftpClient sftp, String path, Instant cutoff) {
        int deletedCount = 0;

        try (SftpClient.CloseableHandle handle = sftp.openDir(path)) {
            List<SftpClient.DirEntry> directories = new ArrayList<>();
            Map<String, List<SftpClient.DirEntry>> stagingGroups = new HashMap<>();

            // Every entry is sorted into directories or file groups before anything is deleted, so
            // removals never run while this listing is being read.
            for (SftpClient.DirEntry entry : sftp.listDir(handle)) {
                String name = entry.getFilename();
                // Skipping these keeps the recursion from revisiting the current or parent
                // directory.
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }

                SftpClient.Attributes attrs = entry.getAttributes();
                if (attrs.isDirectory()) {
                    directories.add(entry);
                } else {
                    // "abc.bin", "abc.meta" and a bare "abc" all share the key "abc"; a file with
                    // any other suffix forms its own group.
                    stagingGroups.computeIfAbsent(stagingObjectName(name), ignored -> new ArrayList<>())
                        .add(entry);
                }
            }

            // Recursively clean subdirectories
            for (SftpClient.DirEntry directory : directories) {
                String fullPath = path + "/" + directory.getFilename();
                // Recursing first empties the subdirectory so that the rmdir below can succeed.
                deletedCount += cleanupDirectory(sftp, fullPath, cutoff);

                // Try to remove empty staging directories
                try {
                    // rmdir is tried on every subdirectory; any SftpException is swallowed, but
                    // another IOException leaves this directory's loop and is logged by the catch
                    // at the end.
                    sftp.rmdir(fullPath);
                    log.debug("Removed empty staging directory: {}", fullPath);
                } catch (SftpException ignored) {
                    // Directory not empty, ignore
                }
            }

            for (List<SftpClient.DirEntry> group : stagingGroups.values()) {
                // Each group holds at least one entry, so the Instant.MAX fallback, which would
                // mean never expired, is not reached.
                Instant newestModified = group.stream()
                    .map(entry -> Instant.ofEpochMilli(entry.getAttributes().getModifyTime().toMillis()))
                    .max(Instant::compareTo)
                    .orElse(Instant.MAX);

                // isBefore is strict, so a group whose newest file is exactly at the cutoff is
                // kept; a .bin 30h old with a .meta 2h old stays, because the group's newest time
                // is 2h.
                if (!newestModified.isBefore(cutoff)) {
                    continue;
                }

                // Files are removed one by one, so a failed removal leaves that file for the next
                // run while its partners may already be gone; only successful removals are
                // counted.
                for (SftpClient.DirEntry entry : group) {
                    String fullPath = path + "/" + entry.getFilename();
                    try {
                        sftp.remove(fullPath);
                        deletedCount++;
                        log.debug("Deleted expired staging file: path={}, lastModified={}",
                                  fullPath, newestModified);
                    } catch (SftpException e) {
                        log.warn("Failed to delete staging file: path={}, error={}",
                                 fullPath, e.getMessage());
                    }
                }
            }

        } catch (SftpException e) {
            // A missing directory, such as a staging root that was never created, is expected and
            // stays silent; other SFTP statuses are warned.
            if (e.getStatus() != SftpConstants.SSH_FX_NO_SUCH_FILE) {
                log.warn("SFTP error while listing directory: path={}", path, e);
            }
        } catch (IOException e) {
            log.warn("Failed to list directory in SFTP: path={}", path, e);
        }

        return deletedCount;
    }

    /**
     * Only one suffix is stripped, and .meta is checked first: "a.bin.meta" becomes "a.bin", so it
     * does not group with "a.bin", which becomes "a".
     */
    private String stagingObjectName(String filename) {
        if (filename.endsWith(META_SUFFIX)) {
            return filename.substring(0, filename.length() - META_SUFFIX.length());
        }
        if (filename.endsWith(BIN_SUFFIX)) {
            return filename.substring(0, filename.length() - BIN_SUFFIX.length());
        }
        return filename;
    }

    /**
     * Connects, authenticates, then opens the SFTP channel, each wait bounded by connectTimeout;
     * any failure after the session exists closes it before rethrowing.
     */
    private SftpClient createSftpClient() throws IOException {
        ClientSession session = sshClient.connect(username, host, port)
            .verify(connectTimeout, TimeUnit.MILLISECONDS)
            .getSession();

        try {
            // Authenticate
            if (privateKeyPath != null && !privateKeyPath.isBlank()) {
                Path keyPath = Paths.get(privateKeyPath);
                KeyPair keyPair = loadKeyPair(keyPath);
                session.addPublicKeyIdentity(keyPair);
            } else if (password != null) {
                session.addPasswordIdentity(password);
            }

            session.auth().verify(connectTimeout, TimeUnit.MILLISECONDS);

            return SftpClientFactory.instance().createSftpClient(session).singleSessionInstance();
        } catch (IOException | RuntimeException e) {
            // Closing immediately here prevents a half-authenticated session from lingering when
            // auth or channel setup fails.
            session.close(true);
            throw e;
        }
    }

    /**
     * Reads the key file and returns its first key pair; a passphrase provider is passed only when
     * a passphrase is configured.
     */
    private KeyPair loadKeyPair(Path keyPath) throws IOException {
        try (InputStream is = Files.newInputStream(keyPath)) {
            var keyPairs = SecurityUtils.loadKeyPairIdentities(
                null,
                () -> keyPath.toString(),
                is,
                privateKeyPassphrase != null
                    ? FilePasswordProvider.of(privateKeyPassphrase)
                    : null
            );

            // An empty result, for example from a file with no recognizable key, is turned into an
            // IOException so run logs it as a failed cleanup.
            if (keyPairs == null || !keyPairs.iterator().hasNext()) {
                throw new IOException("No key pairs found in: " + keyPath);
            }

            return keyPairs.iterator().next();
        } catch (GeneralSecurityException e) {
            // Wrapping parse or decryption errors as IOException lets createSftpClient handle a
            // single failure type.
            throw new IOException("Failed to load private key: " + keyPath, e);
        }
    }

    /**
     * Builder for SftpStagingCleanupTask.
     */
    public static class Builder {
        private SshClient sshClient;
        private String host;
        /**
         * The same defaults as the constructor, though the constructor re-applies its own
         * fallbacks for non-positive values anyway.
         */
        private int port = 22;
        private String username;
        private String password;
        private String privateKeyPath;
        private String privateKeyPassphrase;
        private String basePath;
        private long connectTimeout = 30000;
        private Duration retentionPeriod;
        private Clock clock;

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

        public Builder retentionPeriod(Duration retentionPeriod) {
            this.retentionPeriod = retentionPeriod;
            return this;
        }

        /**
         * Converted immediately, so a later retentionPeriod call overrides it and vice versa.
         */
        public Builder retentionPeriodHours(long hours) {
            this.retentionPeriod = Duration.ofHours(hours);
            return this;
        }

        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Validation happens only here, through the constructor, which throws NullPointerException
         * for missing required fields or IllegalArgumentException for a bad retention period or
         * missing credentials.
         */
        public SftpStagingCleanupTask build() {
            return new SftpStagingCleanupTask(this);
        }
    }
}
