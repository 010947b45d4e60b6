package io.ixlatra.appfuse.report.node;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Objects;

/**
 * Encoded image bytes with their media type (image/png or image/jpeg). Equality is identity:
 * renderers cache decoded images per instance.
 */
public final class ImageData {

    private final byte[] bytes;
    private final String mediaType;

    private ImageData(byte[] bytes, String mediaType) {
        this.bytes = bytes;
        this.mediaType = mediaType;
    }

    public static ImageData of(byte[] bytes, String mediaType) {
        Objects.requireNonNull(bytes, "bytes");
        Objects.requireNonNull(mediaType, "mediaType");
        return new ImageData(bytes.clone(), mediaType);
    }

    public String mediaType() {
        return mediaType;
    }

    public InputStream openStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String toString() {
        return "ImageData[" + mediaType + ", " + bytes.length + " bytes]";
    }
}
