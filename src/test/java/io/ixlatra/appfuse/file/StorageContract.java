/*
 * Runs one FileStorage through a fixed sequence of assertions so each backend test can share it,
 * as the SFTP test does with its own size limit. The order matters: the staged file is persisted
 * before its staged id is checked as gone, and the persisted file is deleted while the file from
 * store() is kept and returned.
 */
package io.ixlatra.appfuse.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The contract every storage backend keeps: staging, persist, store, read, range, delete, size
 * limit and key checks. Returns the id of a stored file that is still there.
 */
final class StorageContract {

    /**
     * Sixteen ASCII bytes, so byte offsets equal character offsets: a range at offset 4 of length
     * 3 reads 456.
     */
    static final byte[] CONTENT = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private StorageContract() {
    }

    /**
     * Closes the stream it is given after reading it whole, so no check leaves a backend stream
     * open.
     */
    static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * maxFileSize must equal the limit the storage was built with and fit in an int, because the
     * oversize file is made one byte longer than it.
     */
    static String exercise(FileStorage storage, long maxFileSize) throws Exception {
        FileStorage.StagingUploadInfo staging = storage.prepareStaging("docs", "my report.pdf", "application/pdf", CONTENT.length);
        storage.completeStagingUpload("docs", staging.tempId(), new ByteArrayInputStream(CONTENT), CONTENT.length);
        assertThat(storage.existsStaged("docs", staging.tempId())).isTrue();
        assertThat(storage.getStagedMetadata("docs", staging.tempId())).get()
                .isEqualTo(new FileStorage.FileMetadata("my report.pdf", "application/pdf", CONTENT.length));
        assertThat(read(storage.getStagedInputStream("docs", staging.tempId()))).isEqualTo("0123456789abcdef");

        String persisted = storage.persist("docs", staging.tempId());
        assertThat(storage.existsStaged("docs", staging.tempId())).isFalse();
        assertThat(storage.getMetadata("docs", persisted)).get()
                .isEqualTo(new FileStorage.FileMetadata("my report.pdf", "application/pdf", CONTENT.length));
        assertThat(read(storage.getInputStream("docs", persisted))).isEqualTo("0123456789abcdef");
        assertThat(storage.rangeSupport()).isEqualTo(RangeSupport.NATIVE);
        assertThat(read(storage.openRange("docs", persisted, 4, 3))).isEqualTo("456");

        // A non-ASCII name containing a space must come back unchanged in the metadata.
        String stored = storage.store("docs", "說明 notes.txt", new ByteArrayInputStream(CONTENT), "text/plain", CONTENT.length);
        assertThat(storage.getMetadata("docs", stored)).get().extracting(FileStorage.FileMetadata::name).isEqualTo("說明 notes.txt");
        assertThat(storage.exists("docs", stored)).isTrue();
        storage.delete("docs", persisted);
        assertThat(storage.exists("docs", persisted)).isFalse();
        assertThat(storage.getMetadata("docs", persisted)).isEmpty();

        byte[] big = new byte[(int) maxFileSize + 1];
        assertThatThrownBy(() -> storage.store("docs", "big.bin", new ByteArrayInputStream(big), "application/octet-stream", big.length))
                .isInstanceOf(FileTooLargeException.class);
        // A path-traversal file id and a parent-directory category are both refused with
        // InvalidStorageKeyException.
        assertThatThrownBy(() -> storage.getMetadata("docs", "../../etc/passwd")).isInstanceOf(InvalidStorageKeyException.class);
        assertThatThrownBy(() -> storage.getInputStream("..", stored)).isInstanceOf(InvalidStorageKeyException.class);
        return stored;
    }
}
