/*
 * Runs the storage contract and S3-specific behaviour against S3FileStorage on a local s3rver
 * instance shared by all tests in the class. One test checks presigned download and upload URLs.
 * One checks that the orphan sweep deletes only journaled files nobody references. One checks that
 * staging cleanup removes staged files only once they are older than the retention period, using
 * shifted clocks instead of waiting.
 */
package io.ixlatra.appfuse.file;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.file.s3.S3FileJournal;
import io.ixlatra.appfuse.file.s3.S3FileStorage;
import io.ixlatra.appfuse.file.s3.S3StagingCleanupTask;
import io.ixlatra.appfuse.file.tx.FileOrphanSweepTask;
import io.ixlatra.appfuse.file.tx.JournalEntry;
import io.ixlatra.appfuse.file.tx.JournalOp;
import io.ixlatra.appfuse.file.tx.JournalState;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

class S3FileStorageTest {

    @TempDir
    static Path dir;
    /**
     * One server process serves every test; it is stopped in stop().
     */
    static NodeServer s3rver;
    static S3Client client;
    static S3Presigner presigner;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createDirectories(dir.resolve("s3"));
        // --configure-bucket creates the files bucket at startup, so the tests need not create it.
        s3rver = new NodeServer("s3rver", data, "-d", "{dir}", "-p", "{port}", "-a", "127.0.0.1", "--configure-bucket", "files", "--silent");
        URI endpoint = URI.create("http://127.0.0.1:" + s3rver.port);
        StaticCredentialsProvider credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create("S3RVER", "S3RVER"));
        client = S3Client.builder().endpointOverride(endpoint).region(Region.US_EAST_1).credentialsProvider(credentials)
                // s3rver stores aws-chunked bodies as sent, so plain bodies are used.
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).chunkedEncodingEnabled(false).build())
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED)
                .build();
        // The presigner uses the same endpoint, credentials and path-style addressing as the
        // client, so signed URLs point at the local server.
        presigner = S3Presigner.builder().endpointOverride(endpoint).region(Region.US_EAST_1).credentialsProvider(credentials)
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build()).build();
    }

    @AfterAll
    static void stop() {
        // The clients are closed before the server process is killed.
        client.close();
        presigner.close();
        s3rver.close();
    }

    /**
     * Each test passes its own key prefix, so their objects stay apart in the one bucket.
     */
    static S3FileStorage.Builder storage(String prefix) {
        return S3FileStorage.builder().s3Client(client).s3Presigner(presigner).bucket("files").keyPrefix(prefix).maxFileSize(1024);
    }

    @Test
    void s3KeepsTheContractAndSignsUrls() throws Exception {
        // The id from the contract run is reused below to fetch the file through a presigned link.
        String id = StorageContract.exercise(storage("contract").presignedDownloadEnabled(true).build(), 1024);

        // A second instance over the same prefix reads the file stored by the first, since the
        // data lives in the bucket.
        S3FileStorage storage = storage("contract").presignedDownloadEnabled(true).presignedUploadEnabled(true).build();
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> download = http.send(HttpRequest.newBuilder(URI.create(storage.getUrl("docs", id))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(download.statusCode()).isEqualTo(200);
        assertThat(download.body()).isEqualTo("0123456789abcdef");

        FileStorage.StagingUploadInfo upload = storage.prepareStaging("docs", "direct.txt", "text/plain", 5);
        // With presigned upload enabled, prepareStaging returns a URL the client can PUT to
        // directly.
        assertThat(upload.isDirectUpload()).isTrue();
        HttpResponse<String> put = http.send(HttpRequest.newBuilder(URI.create(upload.directUploadUrl().orElseThrow()))
                .header("Content-Type", "text/plain").PUT(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());
        // S3 answers a successful object PUT with 200.
        assertThat(put.statusCode()).isEqualTo(200);
        String persisted = storage.persist("docs", upload.tempId());
        assertThat(StorageContract.read(storage.getInputStream("docs", persisted))).isEqualTo("hello");
        assertThat(storage.getMetadata("docs", persisted)).get().isEqualTo(new FileStorage.FileMetadata("direct.txt", "text/plain", 5));
    }

    @Test
    void journalRecordsAndTheSweepDeletesOrphans() {
        S3FileStorage storage = storage("journal").build();
        S3FileJournal journal = S3FileJournal.builder().s3Client(client).bucket("files").keyPrefix("journal").build();
        String orphan = storage.store("docs", "orphan.txt", new ByteArrayInputStream(new byte[] {1}), "text/plain", 1);
        String kept = storage.store("docs", "kept.txt", new ByteArrayInputStream(new byte[] {2}), "text/plain", 1);
        // Both entries are dated two days back, far older than the one-hour duration passed to the
        // sweep.
        Instant old = Instant.now().minus(Duration.ofDays(2));
        journal.record(new JournalEntry(old, JournalOp.STORE, JournalState.CREATED, "docs", orphan, null, "tx1"));
        journal.record(new JournalEntry(old, JournalOp.STORE, JournalState.CREATED, "docs", kept, null, "tx2"));
        assertThat(journal.partitions()).contains("docs");
        assertThat(journal.readEntries("docs")).hasSize(2);

        // The predicate marks only kept as referenced, so the orphan is the one file deleted and
        // the report counts 1.
        FileOrphanSweepTask.SweepReport report = new FileOrphanSweepTask(journal, storage,
                (partition, fileId) -> fileId.equals(kept), Duration.ofHours(1)).run();
        assertThat(report.deletedOrphans()).isEqualTo(1);
        assertThat(storage.exists("docs", orphan)).isFalse();
        assertThat(storage.exists("docs", kept)).isTrue();
    }

    @Test
    void stagingCleanupRemovesStaleStagedFilesOnly() {
        S3FileStorage storage = storage("cleanup").build();
        String stale = storage.prepareStaging("docs", "a.txt", "text/plain", 1).tempId();
        // Writing the content through completeStagingUpload makes the staged object exist for the
        // cleanup to judge.
        storage.completeStagingUpload("docs", stale, new ByteArrayInputStream(new byte[] {1}), 1);

        // With the clock ten minutes ahead, the staged file is younger than the one-hour retention
        // and survives.
        S3StagingCleanupTask.builder().s3Client(client).bucket("files").keyPrefix("cleanup").retentionPeriod(Duration.ofHours(1))
                .clock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(10))).build().run();
        assertThat(storage.existsStaged("docs", stale)).isTrue();

        // A fixed clock three hours ahead puts the file past retention, so this run deletes it.
        S3StagingCleanupTask.builder().s3Client(client).bucket("files").keyPrefix("cleanup").retentionPeriod(Duration.ofHours(1))
                .clock(Clock.fixed(Instant.now().plus(Duration.ofHours(3)), ZoneOffset.UTC)).build().run();
        assertThat(storage.existsStaged("docs", stale)).isFalse();
    }
}
