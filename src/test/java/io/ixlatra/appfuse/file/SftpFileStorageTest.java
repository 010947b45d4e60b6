/*
 * Runs the SFTP storage backend, its journal, the orphan sweep and the staging cleanup against an
 * Apache MINA SSHD server started in-process on a loopback port. start() must run before any test:
 * it writes the user's key file and starts the server whose bound port storage() and the other
 * builders read. All tests share that one server and client and stop neither; stop() shuts both
 * down after the last test. Each test sets its base path and login method on a fresh builder from
 * storage().
 */
package io.ixlatra.appfuse.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import io.ixlatra.appfuse.file.sftp.SftpFileJournal;
import io.ixlatra.appfuse.file.sftp.SftpFileStorage;
import io.ixlatra.appfuse.file.sftp.SftpSshClientFactory;
import io.ixlatra.appfuse.file.sftp.SftpStagingCleanupTask;
import io.ixlatra.appfuse.file.tx.FileOrphanSweepTask;
import io.ixlatra.appfuse.file.tx.JournalEntry;
import io.ixlatra.appfuse.file.tx.JournalOp;
import io.ixlatra.appfuse.file.tx.JournalState;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpFileStorageTest {

    /**
     * Static, so the class-wide temporary directory is one directory holding the key file, the
     * host key and the SFTP root for every test.
     */
    @TempDir
    static Path dir;
    static SshServer server;
    static SshClient client;
    static PublicKey userKey;
    static Path keyFile;

    @BeforeAll
    static void start() throws Exception {
        // an ed25519 key in the OpenSSH format, what ssh-keygen makes by default
        KeyPair pair = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256);
        userKey = pair.getPublic();
        // The private key is written in the OpenSSH format with the comment app and no encryption
        // options, and this path is what the key login is given.
        keyFile = dir.resolve("id_ed25519");
        try (OutputStream out = Files.newOutputStream(keyFile)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "app", null, out);
        }

        Path root = Files.createDirectories(dir.resolve("sftp-root"));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and callers read the bound one from
        // server.getPort() after start().
        server.setPort(0);
        // The host key is generated into host.ser, and the client does not check it because it
        // accepts any server key.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
        // Both authenticators accept only the user app, one with the fixed password and one with
        // the generated public key, so password and key logins each have a way in.
        server.setPasswordAuthenticator((user, password, session) -> "app".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> "app".equals(user) && KeyUtils.compareKeys(key, userKey));
        server.setSubsystemFactories(java.util.List.of(new SftpSubsystemFactory()));
        // The virtual file system maps sftp-root to the client's root, so a base path such as
        // /store lands in sftp-root/store.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        client = SftpSshClientFactory.create(AcceptAllServerKeyVerifier.INSTANCE);
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        server.stop(true);
    }

    /**
     * Returns a new builder on each call so a test can add its own login and override the base
     * path; the 1024-byte limit is the one handed to the contract.
     */
    static SftpFileStorage.Builder storage() {
        return SftpFileStorage.builder().sshClient(client).host("127.0.0.1").port(server.getPort()).username("app")
                .basePath("/store").maxFileSize(1024);
    }

    @Test
    void passwordAndKeyLoginsKeepTheContract() throws Exception {
        StorageContract.exercise(storage().password("secret").build(), 1024);
        // A file stored through a key login must be visible to a separate password login, since
        // both reach the same base path.
        String id = storage().privateKeyPath(keyFile.toString()).build()
                .store("keys", "k.txt", new ByteArrayInputStream(new byte[] {1, 2}), "text/plain", 2);
        assertThat(storage().password("secret").build().exists("keys", id)).isTrue();
        assertThatThrownBy(() -> storage().password("secret").build().getInputStream("keys", "missing"))
                .isInstanceOf(FileNotFoundException.class);
        // each helper call closes its own session
        await().atMost(Duration.ofSeconds(5)).until(() -> server.getActiveSessions().isEmpty());
    }

    /**
     * A base path that has never been written must sweep zero entries and read no journal entries,
     * and the cleanup over an absent directory must return without throwing.
     */
    @Test
    void aNewStoreSweepsAndCleansNothing() {
        SftpFileStorage storage = storage().basePath("/fresh").password("secret").build();
        SftpFileJournal journal = SftpFileJournal.builder().sshClient(client).host("127.0.0.1").port(server.getPort())
                .username("app").password("secret").basePath("/fresh").build();
        FileOrphanSweepTask.SweepReport report = new FileOrphanSweepTask(journal, storage, null, Duration.ofHours(1)).run();
        assertThat(report.scanned()).isZero();
        assertThat(journal.readEntries("docs")).isEmpty();
        SftpStagingCleanupTask.builder().sshClient(client).host("127.0.0.1").port(server.getPort()).username("app")
                .password("secret").basePath("/missing").retentionPeriod(Duration.ofHours(1)).build().run();
    }

    @Test
    void journalSweepAndStagingCleanupOverSftp() {
        SftpFileStorage storage = storage().password("secret").build();
        SftpFileJournal journal = SftpFileJournal.builder().sshClient(client).host("127.0.0.1").port(server.getPort())
                .username("app").password("secret").basePath("/store").build();
        String orphan = storage.store("docs", "o.txt", new ByteArrayInputStream(new byte[] {1}), "text/plain", 1);
        // The entry is backdated one day, past the one-hour duration the sweep is built with, and
        // marks a rolled-back store, so its file counts as an orphan to delete.
        journal.record(new JournalEntry(Instant.now().minus(Duration.ofDays(1)), JournalOp.STORE, JournalState.ROLLED_BACK,
                "docs", orphan, null, "tx"));
        assertThat(journal.readEntries("docs")).hasSize(1);
        assertThat(new FileOrphanSweepTask(journal, storage, null, Duration.ofHours(1)).run().deletedOrphans()).isEqualTo(1);
        assertThat(storage.exists("docs", orphan)).isFalse();

        String staged = storage.prepareStaging("docs", "s.txt", "text/plain", 1).tempId();
        storage.completeStagingUpload("docs", staged, new ByteArrayInputStream(new byte[] {1}), 1);
        SftpStagingCleanupTask.Builder cleanup = SftpStagingCleanupTask.builder().sshClient(client).host("127.0.0.1")
                .port(server.getPort()).username("app").password("secret").basePath("/store").retentionPeriod(Duration.ofHours(1));
        // One builder is built twice with different clocks: at the system time the fresh staged
        // file is inside the one-hour retention and stays, and with the clock two days ahead it is
        // past retention and removed.
        cleanup.clock(Clock.systemUTC()).build().run();
        assertThat(storage.existsStaged("docs", staged)).isTrue();
        cleanup.clock(Clock.fixed(Instant.now().plus(Duration.ofDays(2)), ZoneOffset.UTC)).build().run();
        assertThat(storage.existsStaged("docs", staged)).isFalse();
    }
}
