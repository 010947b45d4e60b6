/*
 * Stages generated PDFs as temporary files in one directory, fixed when the storage is built;
 * system() uses the JVM temp directory, and in() binds creation, deletion and scratchDirectory to
 * the given one.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Where generated PDFs are staged as temporary files. */
public interface TempStorage {

    Path createTempFile() throws IOException;

    void delete(Path file) throws IOException;

    Path scratchDirectory();

    static TempStorage system() {
        return in(Path.of(System.getProperty("java.io.tmpdir")));
    }

    static TempStorage in(Path directory) {
        return new TempStorage() {
            @Override
            public Path createTempFile() throws IOException {
                // Creates a new empty file with a unique name between the prefix and suffix.
                return Files.createTempFile(directory, "appfuse-report-", ".pdf");
            }

            @Override
            public void delete(Path file) throws IOException {
                // A file that is already gone is not an error, so repeated cleanup does not throw.
                Files.deleteIfExists(file);
            }

            @Override
            public Path scratchDirectory() {
                return directory;
            }
        };
    }
}
