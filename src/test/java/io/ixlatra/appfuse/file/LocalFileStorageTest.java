package io.ixlatra.appfuse.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.file.local.LocalFileStorage;

import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileStorageTest {

    @TempDir
    Path base;

    @Test
    void localDiskKeepsTheStorageContract() throws Exception {
        LocalFileStorage storage = LocalFileStorage.builder().basePath(base).maxFileSize(1024).build();
        String id = StorageContract.exercise(storage, 1024);
        assertThat(storage.getStorageType()).isNotBlank();
        assertThat(base.resolve("files").resolve("docs").resolve(id)).exists();
    }

    @Test
    void storageKeysRefuseUnsafeIdsAndAcceptGeneratedOnes() {
        String id = FileIdGenerator.generate("a.pdf", LocalDateTime.of(2024, 5, 6, 7, 8));
        assertThat(id).startsWith("2024-05-06/07/");
        assertThat(StorageKeys.requireId(id)).isEqualTo(id);
        assertThat(FileIdGenerator.extractDatePath(id)).isEqualTo("2024-05-06/07");
        assertThat(FileIdGenerator.extractFilename(id)).hasSize(36);
        for (String bad : new String[] {null, " ", "/abs", "a/../b", "./a", "a\\b", "a//b", "a\u0000b", "C:x"}) {
            assertThatThrownBy(() -> StorageKeys.requireId(bad)).as(String.valueOf(bad)).isInstanceOf(InvalidStorageKeyException.class);
        }
        assertThat(StorageKeys.requirePartition("tenant-1/docs")).isEqualTo("tenant-1/docs");
    }
}
