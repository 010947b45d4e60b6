/*
 * Gathers settings for a FixedWidthWriter on one fresh FixedWidthWriterSettings and passes them,
 * with the stream and charset, to the writer's constructor. Each fluent method changes that shared
 * settings object and returns the same builder, so calls can chain in any order before build.
 * Setters do no checking; the writer's constructor validates, so missing or non-positive field
 * lengths fail at build.
 */
package io.ixlatra.appfuse.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class FixedWidthWriterBuilder {

    private final OutputStream outputStream;
    /**
     * Handed to the writer by reference, so later builder calls or a second build share and change
     * the same settings.
     */
    private final FixedWidthWriterSettings settings;
    private Charset charset = StandardCharsets.UTF_8;

    private FixedWidthWriterBuilder(OutputStream outputStream) {
        this.outputStream = outputStream;
        this.settings = new FixedWidthWriterSettings();
    }

    public static FixedWidthWriterBuilder of(OutputStream outputStream) {
        return new FixedWidthWriterBuilder(outputStream);
    }

    public static FixedWidthWriterBuilder of(OutputStream outputStream, Charset charset) {
        var instance = new FixedWidthWriterBuilder(outputStream);
        instance.charset = charset;
        return instance;
    }

    /**
     * Called with no arguments this stores an empty array, which build then rejects with
     * IllegalStateException.
     */
    public FixedWidthWriterBuilder withFieldLengths(int... lengths) {
        settings.setFieldLengths(lengths);
        return this;
    }

    public FixedWidthWriterBuilder padChar(char padChar) {
        settings.setPadChar(padChar);
        return this;
    }

    public FixedWidthWriterBuilder withAlignment(FixedWidthWriterSettings.Alignment alignment) {
        settings.setAlignment(alignment);
        return this;
    }

    public FixedWidthWriterBuilder lineSeparator(String lineSeparator) {
        settings.setLineSeparator(lineSeparator);
        return this;
    }

    public FixedWidthWriterBuilder truncateOnOverflow(boolean truncate) {
        settings.setTruncateOnOverflow(truncate);
        return this;
    }

    public FixedWidthWriterBuilder withCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    /**
     * Uses UTF-8 unless of(stream, charset) or withCharset chose another.
     */
    public FixedWidthWriter build() throws IOException {
        return new FixedWidthWriter(outputStream, settings, charset);
    }
}
