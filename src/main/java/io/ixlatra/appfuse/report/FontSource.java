/*
 * Describes where font data comes from, as one of three record variants: a filesystem path, a
 * classpath resource name, or a named byte supplier. The static factories create each variant.
 * Each constructor rejects null components, and description() gives a readable label. Because the
 * interface is sealed, a switch over these three records can be exhaustive.
 */
package io.ixlatra.appfuse.report;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Immutable description of where a font's data comes from.
 */
public sealed interface FontSource permits FontSource.File, FontSource.Classpath, FontSource.Bytes {

    String description();

    static FontSource file(Path path) {
        return new File(path);
    }

    static FontSource classpath(String resource) {
        return new Classpath(resource);
    }

    static FontSource bytes(String name, Supplier<byte[]> bytes) {
        return new Bytes(name, bytes);
    }

    record File(Path path) implements FontSource {
        public File {
            Objects.requireNonNull(path, "path");
        }

        @Override
        public String description() {
            return path.toString();
        }
    }

    record Classpath(String resource) implements FontSource {
        public Classpath {
            Objects.requireNonNull(resource, "resource");
        }

        @Override
        public String description() {
            // The label is the resource name prefixed with "classpath:".
            return "classpath:" + resource;
        }
    }

    /**
     * Only the supplier is stored; construction never calls it, so the bytes are produced only
     * when some consumer invokes it.
     */
    record Bytes(String name, Supplier<byte[]> bytes) implements FontSource {
        public Bytes {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(bytes, "bytes");
        }

        @Override
        public String description() {
            return name;
        }
    }
}
