/*
 * Opens a FontSource, whether a file, a classpath resource or supplied bytes, as a
 * RandomAccessRead, or parses it into a FontBox TrueTypeFont. Read failures in parse become
 * UncheckedIOException. FontInspector and PdfFonts use these two entry points, and callers close
 * what they get back.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.FontSource;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

final class FontSources {

    private FontSources() {
    }

    static RandomAccessRead open(FontSource source) throws IOException {
        // Classpath and byte sources are read fully into memory, while a file is read through a
        // buffered file reader.
        return switch (source) {
            case FontSource.File file -> new RandomAccessReadBufferedFile(file.path().toFile());
            case FontSource.Classpath classpath ->
                new RandomAccessReadBuffer(classpathBytes(classpath.resource()));
            case FontSource.Bytes bytes -> new RandomAccessReadBuffer(bytes.bytes().get());
        };
    }

    static TrueTypeFont parse(FontSource source) {
        try {
            return new TTFParser().parse(open(source));
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read font " + source.description(), exception);
        }
    }

    private static byte[] classpathBytes(String resource) throws IOException {
        // Class loader resource names take no leading slash, so "/fonts/a.ttf" becomes
        // "fonts/a.ttf".
        String name = resource.startsWith("/") ? resource.substring(1) : resource;
        // The thread's context loader is tried first; this class's own loader is used when none is
        // set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = FontSources.class.getClassLoader();
        try (var in = loader.getResourceAsStream(name)) {
            // A missing resource yields null, which is turned into an IOException that names the
            // resource as it was given.
            if (in == null) {
                throw new IOException("Font resource not found on the classpath: " + resource);
            }
            return in.readAllBytes();
        }
    }
}
