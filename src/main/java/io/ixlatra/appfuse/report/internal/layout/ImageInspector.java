package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.node.ImageData;

/**
 * Reads the pixel size of image data for the layout pass.
 */
public interface ImageInspector {
    /**
     * Throws UnsupportedImageException for data it cannot read; GraphicLayout reports that as
     * IMAGE_UNSUPPORTED.
     */
    Size inspect(ImageData data);

    record Size(int widthPx, int heightPx) {
    }

    /** Thrown when image data cannot be inspected; mapped to a {@code report.image.unsupported} diagnostic. */
    final class UnsupportedImageException extends RuntimeException {
        public UnsupportedImageException(String message) {
            super(message);
        }
    }
}
