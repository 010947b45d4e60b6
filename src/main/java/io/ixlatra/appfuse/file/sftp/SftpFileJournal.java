/*
 * Stores journal entries as individual files on an SFTP server and reads them back by partition.
 * Each partition is a directory under basePath/journal. record writes one serialized entry into a
 * new file named by epoch millis and a random UUID, creating missing directories on the way.
 * readEntries parses every line of every file in one partition and returns the entries sorted by
 * timestamp, while partitions lists the subdirectory names. Every public call opens, authenticates
 * and closes its own SSH session, so no connection state is shared between calls.
 */
package io.ixlatra.appfuse.file.sftp;

import io.ixlatra.appfuse.file.tx.FileJournal;
import io.ixlatra.appfuse.file.tx.JournalEntry;
import io.ixlatra.appfuse.file.tx.JournalLineCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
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
 * SFTP 檔案作業日誌實作
 * <p>
 * 使用 Apache MINA SSHD 實作 SFTP 日誌儲存。
 * <p>
 * 對應設計：
 * <ul>
 * <li>Partition: {basePath}/journal/ 下的子目錄
 * <li>Entry: 單筆檔案記錄（Journal Line），檔名格式：{timestamp}-{uuid}
 * </ul>
 *
 * @see FileJournal
 */
public class SftpFileJournal implements FileJournal {

    private static final Logger log = LoggerFactory.getLogger(SftpFileJournal.class);

    /** 日誌目錄名稱 */
    private static final String JOURNAL_DIR = "journal";

    /**
     * A caller-supplied SSH client that this class never starts or stops; each operation opens a
     * new session on it.
     */
    private final SshClient sshClient;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String privateKeyPath;
    private final String privateKeyPassphrase;
    private final String basePath;
    /**
     * In milliseconds, applied separately to connecting and to authentication.
     */
    private final long connectTimeout;

    private SftpFileJournal(Builder builder) {
        this.sshClient = Objects.requireNonNull(builder.sshClient, "sshClient is required");
        this.host = Objects.requireNonNull(builder.host, "host is required");
        this.port = builder.port;
        this.username = Objects.requireNonNull(builder.username, "username is required");
        this.password = builder.password;
        this.privateKeyPath = builder.privateKeyPath;
        this.privateKeyPassphrase = builder.privateKeyPassphrase;
        this.basePath = Objects.requireNonNull(builder.basePath, "basePath is required");
        // A zero or negative timeout falls back to 30000 ms, i.e. 30 seconds.
        this.connectTimeout = builder.connectTimeout > 0 ? builder.connectTimeout : 30000;
    }

    // ==================== 建造者 ====================

    /**
     * 建立建造者
     *
     * @return Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    // ==================== 核心操作 ====================

    @Override
    public void record(JournalEntry entry) {
        String dir = buildPartitionDir(entry.partition());
        // The name is epoch millis plus a random UUID, e.g. an entry at 1500 ms gives
        // "1500-<uuid>", so entries with the same timestamp still get distinct files.
        String path = dir + "/" + entry.timestamp().toEpochMilli()
                + "-" + UUID.randomUUID();
        try (SftpClient sftp = createSftpClient()) {
            // Creates the basePath, journal and partition directories as needed, because the SFTP
            // Create flag creates only the file itself.
            ensureDir(sftp, dir);
            byte[] body = JournalLineCodec.serialize(entry)
                    .getBytes(StandardCharsets.UTF_8);
            // Create and Truncate open a new or emptied file. The whole body is written in one
            // call, and the stream closes before the client and session do.
            try (OutputStream os = sftp.write(path, EnumSet.of(
                    SftpClient.OpenMode.Create,
                    SftpClient.OpenMode.Write,
                    SftpClient.OpenMode.Truncate))) {
                os.write(body);
            }
        } catch (IOException e) {
            // Connection, directory and write failures all end here; they are logged and not
            // rethrown, so callers of record see no exception.
            log.warn("Failed to write SFTP journal entry: path={}", path, e);
        }
    }

    @Override
    public List<JournalEntry> readEntries(String partition) {
        String dir = buildPartitionDir(partition);
        List<JournalEntry> entries = new ArrayList<>();
        // Both resources close in reverse order: the directory handle first, then the client
        // together with its session.
        try (SftpClient sftp = createSftpClient(); SftpClient.CloseableHandle handle = sftp.openDir(dir)) {
            // A missing partition directory (NO_SUCH_FILE) quietly yields an empty list. Other
            // listing failures are logged and thrown, so a partial list never passes as complete.
            // One unreadable file is skipped without stopping the others.
            for (SftpClient.DirEntry de : sftp.listDir(handle)) {
                String name = de.getFilename();
                // SFTP listings can include the current and parent directory entries, so these are
                // skipped.
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                // Each file may hold several lines, and all of them are appended under this
                // partition name.
                readEntryInto(sftp, dir + "/" + name, partition, entries);
            }
        } catch (SftpException e) {
            if (e.getStatus() != SftpConstants.SSH_FX_NO_SUCH_FILE) {
                log.warn("Failed to list SFTP journal: dir={}", dir, e);
                throw new UncheckedIOException("Failed to list SFTP journal: " + dir, e);
            }
        } catch (IOException e) {
            log.warn("Failed to list SFTP journal: dir={}", dir, e);
            throw new UncheckedIOException("Failed to list SFTP journal: " + dir, e);
        }
        // Files come back in server order, so the entries are sorted by timestamp. List.sort is
        // stable, so entries with equal timestamps keep their listing order.
        entries.sort(Comparator.comparing(JournalEntry::timestamp));
        return entries;
    }

    @Override
    public List<String> partitions() {
        String root = basePath + "/" + JOURNAL_DIR;
        List<String> result = new ArrayList<>();
        // Same directory walk as readEntries, but over the journal root. Unlike readEntries, a
        // listing failure is only logged, and whatever names were collected so far are returned.
        try (SftpClient sftp = createSftpClient(); SftpClient.CloseableHandle handle = sftp.openDir(root)) {
            for (SftpClient.DirEntry de : sftp.listDir(handle)) {
                String name = de.getFilename();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                // Only directories count as partitions; entries whose attributes are absent or
                // describe plain files are ignored.
                if (de.getAttributes() != null && de.getAttributes().isDirectory()) {
                    result.add(name);
                }
            }
        } catch (SftpException e) {
            if (e.getStatus() != SftpConstants.SSH_FX_NO_SUCH_FILE) {
                log.warn("Failed to list SFTP journal partitions: root={}", root, e);
            }
        } catch (IOException e) {
            log.warn("Failed to list SFTP journal partitions: root={}", root, e);
        }
        return result;
    }

    /**
     * Reads a whole file into memory and decodes it as UTF-8, then splits it on any line break (\R
     * matches \n, \r\n and other line terminators).
     */
    private void readEntryInto(SftpClient sftp, String path,
            String partition, List<JournalEntry> sink) {
        try (var is = sftp.read(path)) {
            String content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            for (String line : content.split("\\R")) {
                // The codec returns null for a line it cannot parse. A blank line is dropped
                // silently, while a non-blank unparsable line is logged and skipped, and the
                // remaining lines are still read.
                JournalEntry entry = JournalLineCodec.deserialize(partition, line);
                if (entry != null) {
                    sink.add(entry);
                } else if (!line.isBlank()) {
                    log.warn("Skipping malformed SFTP journal line in {}: {}", path, line);
                }
            }
        } catch (IOException e) {
            // A read failure drops the rest of this one file, but readEntries goes on to the next
            // file.
            log.warn("Failed to read SFTP journal entry: path={}", path, e);
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 建立分割區目錄路徑
     *
     * @param partition 分割區識別碼
     * @return 完整路徑
     */
    private String buildPartitionDir(String partition) {
        // The partition is concatenated as given; basePath "/srv/app" with partition "p1" gives
        // "/srv/app/journal/p1".
        return basePath + "/" + JOURNAL_DIR + "/" + partition;
    }

    /**
     * Works like mkdir -p. It stats the path and, only on NO_SUCH_FILE, creates the parent chain
     * first and then this directory; any other stat error is rethrown.
     */
    private void ensureDir(SftpClient sftp, String path) throws IOException {
        if (path == null || path.isEmpty() || path.equals("/")) {
            return;
        }
        try {
            sftp.stat(path);
        } catch (SftpException e) {
            if (e.getStatus() != SftpConstants.SSH_FX_NO_SUCH_FILE) {
                throw e;
            }
            int lastSlash = path.lastIndexOf('/');
            // For "/srv/app/journal" the parent is "/srv/app". For "/srv" the slash is at index 0,
            // so the parent is null and recursion stops before the root, and a relative name such
            // as "journal" has no parent either.
            String parent = lastSlash > 0 ? path.substring(0, lastSlash) : null;
            if (parent != null && !parent.equals(path)) {
                ensureDir(sftp, parent);
            }
            try {
                // If mkdir fails but a follow-up stat succeeds, the path now exists, for example
                // because it was made concurrently, and the error is ignored. If that stat also
                // fails, the original mkdir error is thrown.
                sftp.mkdir(path);
            } catch (SftpException mkdirError) {
                // Another entry may have created it in the meantime.
                try {
                    sftp.stat(path);
                } catch (IOException statError) {
                    throw mkdirError;
                }
            }
        }
    }

    /**
     * 建立 SFTP 客戶端
     *
     * @return SftpClient
     * @throws IOException 連線失敗
     */
    private SftpClient createSftpClient() throws IOException {
        // verify waits up to connectTimeout for the connection and throws on failure or timeout
        // before any session is returned.
        ClientSession session = sshClient.connect(username, host, port)
                .verify(connectTimeout, TimeUnit.MILLISECONDS)
                .getSession();

        try {
            // 設定認證方式
            if (privateKeyPath != null && !privateKeyPath.isBlank()) {
                // 私鑰認證
                Path keyPath = Paths.get(privateKeyPath);
                session.addPublicKeyIdentity(loadKeyPair(keyPath));
            } else if (password != null) {
                // 密碼認證
                session.addPasswordIdentity(password);
            }

            // 執行認證
            session.auth().verify(connectTimeout, TimeUnit.MILLISECONDS);

            // singleSessionInstance ties the session's lifetime to the returned client, so callers
            // only need to close the SftpClient.
            return SftpClientFactory.instance().createSftpClient(session).singleSessionInstance();
        } catch (IOException | RuntimeException e) {
            // Any failure after connecting closes the session immediately so it does not outlive
            // the failed call.
            session.close(true);
            throw e;
        }
    }

    /**
     * 載入金鑰對
     *
     * @param keyPath 私鑰檔案路徑
     * @return KeyPair
     * @throws IOException 讀取失敗或不支援的格式
     */
    private KeyPair loadKeyPair(Path keyPath) throws IOException {
        // When the passphrase is null, no password provider is passed, so the key file is read
        // without a passphrase.
        try (InputStream is = Files.newInputStream(keyPath)) {
            // 使用 MINA SSHD 的金鑰載入工具
            Iterable<KeyPair> keyPairs = SecurityUtils.loadKeyPairIdentities(
                    null,
                    () -> keyPath.toString(),
                    is,
                    privateKeyPassphrase != null
                            ? FilePasswordProvider.of(privateKeyPassphrase)
                            : null);

            if (keyPairs == null || !keyPairs.iterator().hasNext()) {
                throw new IOException("No key pairs found in: " + keyPath);
            }

            // If the file holds several key pairs, only the first is used.
            return keyPairs.iterator().next();
        } catch (GeneralSecurityException e) {
            // Wrapped in IOException so that key-loading problems follow the same handling path as
            // connection errors in the callers.
            throw new IOException("Failed to load private key: " + keyPath, e);
        }
    }

    // ==================== Builder ====================

    /**
     * SftpFileJournal 建造者
     */
    public static class Builder {
        private SshClient sshClient;
        private String host;
        /**
         * Defaults to the standard SSH port; a connectTimeout left at 0 becomes 30000 ms in the
         * constructor.
         */
        private int port = 22;
        private String username;
        private String password;
        private String privateKeyPath;
        private String privateKeyPassphrase;
        private String basePath;
        private long connectTimeout;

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

        /**
         * The required fields sshClient, host, username and basePath are checked in the
         * constructor, which throws NullPointerException naming the first one missing.
         */
        public SftpFileJournal build() {
            return new SftpFileJournal(this);
        }
    }
}
