/*
 * Runs the storage contract against AzureBlobFileStorage backed by a local Azurite server, then
 * checks its shared-access URLs. A signed download link is fetched without credentials, and a
 * signed upload link receives a direct PUT that persist() turns into a permanent file.
 */
package io.ixlatra.appfuse.file;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.file.azure.AzureBlobFileStorage;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AzureBlobFileStorageTest {

    /** Azurite's published development account key. */
    static final String DEV_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    @TempDir
    Path dir;

    @Test
    void azureBlobKeepsTheContractAndSignsSasUrls() throws Exception {
        Path data = Files.createDirectories(dir.resolve("azurite"));
        // NodeServer fills the {port} and {dir} placeholders with the free port and the data
        // folder.
        try (NodeServer azurite = new NodeServer("azurite-blob", data, "--blobHost", "127.0.0.1", "--blobPort", "{port}",
                "-l", "{dir}", "--skipApiVersionCheck", "--loose", "--silent")) {
            BlobServiceClient service = new BlobServiceClientBuilder().connectionString(
                    "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=" + DEV_KEY
                            + ";BlobEndpoint=http://127.0.0.1:" + azurite.port + "/devstoreaccount1;").buildClient();
            // The container must exist before the storage is built on it.
            service.createBlobContainer("files");

            AzureBlobFileStorage storage = AzureBlobFileStorage.builder().blobServiceClient(service).container("files")
                    .maxFileSize(1024).sasDownloadEnabled(true).sasUploadEnabled(true).build();
            // The contract run stores a file whose content is the sixteen characters checked in
            // the download below.
            String id = StorageContract.exercise(storage, 1024);

            HttpClient http = HttpClient.newHttpClient();
            // getUrl returns a SAS-signed URL, so a plain client with no account key can read it.
            HttpResponse<String> download = http.send(HttpRequest.newBuilder(URI.create(storage.getUrl("docs", id))).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(download.statusCode()).isEqualTo(200);
            assertThat(download.body()).isEqualTo("0123456789abcdef");

            FileStorage.StagingUploadInfo upload = storage.prepareStaging("docs", "direct.txt", "text/plain", 5);
            // The Blob REST API needs x-ms-blob-type on a PUT, and a new blob is answered with 201
            // Created.
            HttpResponse<String> put = http.send(HttpRequest.newBuilder(URI.create(upload.directUploadUrl().orElseThrow()))
                            .header("x-ms-blob-type", "BlockBlob").header("Content-Type", "text/plain")
                            .PUT(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(put.statusCode()).isEqualTo(201);
            // Persisting the staged id yields the permanent id, whose metadata keeps the name,
            // type and size given to prepareStaging.
            String persisted = storage.persist("docs", upload.tempId());
            assertThat(storage.getMetadata("docs", persisted)).get().isEqualTo(new FileStorage.FileMetadata("direct.txt", "text/plain", 5));
        }
    }
}
