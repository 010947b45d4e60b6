/*
 * Encodes BufferedImages with ImageIO into a stream, a byte array or a base64 data URL. PNG is the
 * default format, and a MediaType is cut down to its subtype to give the format name. The
 * byte-array and data-URL helpers write into a buffer in memory through the stream helpers. Each
 * stream helper wraps the caller's stream in an ImageWriter, whose close closes that stream.
 */
package io.ixlatra.appfuse.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.springframework.http.MediaType;

public class ImageWriter implements AutoCloseable {
    public static boolean writeBufferedImage(OutputStream output, BufferedImage bufferedImage) throws IOException {
        // The try-with-resources closes the caller's output stream after writing, so nothing more
        // can be written to it. The boolean comes from ImageIO, where false means no writer
        // handles the format and nothing was written.
        try (ImageWriter imageWriter = new ImageWriter(output)) {
            return imageWriter.write(bufferedImage, "png");
        }
    }

    public static boolean writeBufferedImage(OutputStream output, BufferedImage bufferedImage, MediaType mediaType) throws IOException {
        try (ImageWriter imageWriter = new ImageWriter(output)) {
            return imageWriter.write(bufferedImage, mediaType);
        }
    }

    public static boolean writeBufferedImage(OutputStream output, BufferedImage bufferedImage, String format) throws IOException {
        try (ImageWriter imageWriter = new ImageWriter(output)) {
            return imageWriter.write(bufferedImage, format);
        }
    }

    public static byte[] writeBufferedImage(BufferedImage bufferedImage) throws IOException {
        return writeBufferedImage(bufferedImage, "png");
    }

    public static byte[] writeBufferedImage(BufferedImage bufferedImage, MediaType mediaType) throws IOException {
        // Only the subtype is used, so image/jpeg becomes the format name jpeg.
        return writeBufferedImage(bufferedImage, mediaType.getSubtype());
    }

    public static byte[] writeBufferedImage(BufferedImage bufferedImage, String format) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            writeBufferedImage(byteArrayOutputStream, bufferedImage, format);

            // This is read only after writing has returned. If no writer handled the format, the
            // false result is ignored and an empty array comes back.
            return byteArrayOutputStream.toByteArray();
        }
    }

    public static String encodeBufferedImageToDataUrl(BufferedImage bufferedImage) throws IOException {
        return encodeBufferedImageToDataUrl(bufferedImage, "png");
    }

    public static String encodeBufferedImageToDataUrl(BufferedImage bufferedImage, MediaType mediaType) throws IOException {
        return encodeBufferedImageToDataUrl(bufferedImage, mediaType.getSubtype());
    }

    public static String encodeBufferedImageToDataUrl(BufferedImage bufferedImage, String format) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            writeBufferedImage(byteArrayOutputStream, bufferedImage, format);

            String base64Image = Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
            // The format string goes into the MIME type as given, so "png" gives the prefix
            // data:image/png;base64,.
            return "data:image/" + format + ";base64," + base64Image;
        }
    }

    private final OutputStream output;

    public ImageWriter(OutputStream output) {
        this.output = output;
    }

    public boolean write(BufferedImage image) throws IOException {
        return ImageIO.write(image, "png", output);
    }

    public boolean write(BufferedImage image, MediaType mediaType) throws IOException {
        String format = mediaType.getSubtype();

        return ImageIO.write(image, format, output);
    }

    public boolean write(BufferedImage image, String format) throws IOException {
        return ImageIO.write(image, format, output);
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
}
