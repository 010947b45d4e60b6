package io.ixlatra.appfuse.file;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.file.sftp.SftpFileJournal;
import io.ixlatra.appfuse.file.sftp.SftpFileStorage;
import io.ixlatra.appfuse.file.sftp.SftpSshClientFactory;
import io.ixlatra.appfuse.file.sftp.SftpStagingCleanupTask;
import io.ixlatra.appfuse.file.tx.FileOrphanSweepTask;
import io.ixlatra.appfuse.file.tx.JournalEntry;
import io.ixlatra.appfuse.file.tx.JournalOp;
import io.ixlatra.appfuse.file.tx.JournalState;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpFileStorageTest {

    @TempDir
    static Path dir;
    static SshServer server;
    static SshClient client;
    static PublicKey userKey;
    static Path keyFile;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        userKey = pair.getPublic();
        keyFile = dir.resolve("id_rsa");
        Files.writeString(keyFile, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");

        Path root = Files.createDirectories(dir.resolve("sftp-root"));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
        server.setPasswordAuthenticator((user, password, session) -> "app".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> "app".equals(user) && key.equals(userKey));
        server.setSubsystemFactories(java.util.List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        client = SftpSshClientFactory.create(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        server.stop(true);
    }

    static SftpFileStorage.Builder storage() {
        return SftpFileStorage.builder().sshClient(client).host("127.0.0.1").port(server.getPort()).username("app")
                .basePath("/store").maxFileSize(1024);
    }

    @Test
    void passwordAndKeyLoginsKeepTheContract() throws Exception {
        StorageContract.exercise(storage().password("secret").build(), 1024);
        String id = storage().privateKeyPath(keyFile.toString()).build()
                .store("keys", "k.txt", new ByteArrayInputStream(new byte[] {1, 2}), "text/plain", 2);
        assertThat(storage().password("secret").build().exists("keys", id)).isTrue();
    }

    @Test
    void journalSweepAndStagingCleanupOverSftp() {
        SftpFileStorage storage = storage().password("secret").build();
        SftpFileJournal journal = SftpFileJournal.builder().sshClient(client).host("127.0.0.1").port(server.getPort())
                .username("app").password("secret").basePath("/store").build();
        String orphan = storage.store("docs", "o.txt", new ByteArrayInputStream(new byte[] {1}), "text/plain", 1);
        journal.record(new JournalEntry(Instant.now().minus(Duration.ofDays(1)), JournalOp.STORE, JournalState.ROLLED_BACK,
                "docs", orphan, null, "tx"));
        assertThat(journal.readEntries("docs")).hasSize(1);
        assertThat(new FileOrphanSweepTask(journal, storage, null, Duration.ofHours(1)).run().deletedOrphans()).isEqualTo(1);
        assertThat(storage.exists("docs", orphan)).isFalse();

        String staged = storage.prepareStaging("docs", "s.txt", "text/plain", 1).tempId();
        storage.completeStagingUpload("docs", staged, new ByteArrayInputStream(new byte[] {1}), 1);
        SftpStagingCleanupTask.Builder cleanup = SftpStagingCleanupTask.builder().sshClient(client).host("127.0.0.1")
                .port(server.getPort()).username("app").password("secret").basePath("/store").retentionPeriod(Duration.ofHours(1));
        cleanup.clock(Clock.systemUTC()).build().run();
        assertThat(storage.existsStaged("docs", staged)).isTrue();
        cleanup.clock(Clock.fixed(Instant.now().plus(Duration.ofDays(2)), ZoneOffset.UTC)).build().run();
        assertThat(storage.existsStaged("docs", staged)).isFalse();
    }
}
