/*
 * Decodes images with ImageIO. Static helpers take a stream or a byte array, and an instance holds
 * a stream and closes it when used in try-with-resources.
 */
package io.ixlatra.appfuse.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageReader implements AutoCloseable {
    /**
     * Returns null when no installed ImageIO reader knows the data, and leaves the stream open for
     * the caller.
     */
    public static BufferedImage getBufferedImage(InputStream stream) throws IOException {
        return ImageIO.read(stream);
    }

    public static BufferedImage getBufferedImage(byte[] bytes) throws IOException {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
            return ImageIO.read(byteArrayInputStream);
        }
    }

    private final InputStream stream;

    public ImageReader(InputStream stream) {
        this.stream = stream;
    }

    public BufferedImage read() throws IOException {
        return ImageIO.read(stream);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
