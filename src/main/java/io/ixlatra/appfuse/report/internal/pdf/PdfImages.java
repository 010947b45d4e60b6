/*
 * Decodes PNG and JPEG image data for layout and embeds it into the PDF. Results are cached per
 * ImageData object in WeakIdentityCache instances. inspect returns the pixel size and embed
 * creates the PDF image object; both go through decode, which reads the bytes and decodes them
 * with ImageIO once per object. Embedding removes the decoded entry, so size lookups then rely on
 * the sizes cache.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.internal.layout.ImageInspector;
import io.ixlatra.appfuse.report.node.ImageData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

final class PdfImages implements ImageInspector {

    private final PDDocument document;
    private final WeakIdentityCache<ImageData, Decoded> decoded = new WeakIdentityCache<>();
    private final WeakIdentityCache<ImageData, Size> sizes = new WeakIdentityCache<>();
    private final WeakIdentityCache<ImageData, PDImageXObject> embedded = new WeakIdentityCache<>();

    PdfImages(PDDocument document) {
        this.document = document;
    }

    /**
     * The raw bytes let JPEG be embedded unchanged, and the decoded pixels serve both sizing and
     * lossless embedding.
     */
    private record Decoded(byte[] bytes, BufferedImage image) {
    }

    @Override
    public Size inspect(ImageData data) {
        // A size entry stays cached after embed has removed the decoded entry that produced it.
        return sizes.computeIfAbsent(data, d -> {
            BufferedImage image = decode(d).image();
            return new Size(image.getWidth(), image.getHeight());
        });
    }

    PDImageXObject embed(ImageData data) {
        return embedded.computeIfAbsent(data, d -> {
            Decoded decodedImage = decode(d);
            // The finally block removes the decoded entry whether embedding succeeds or throws, so
            // a retry after a failure decodes again.
            try {
                // JPEG bytes are embedded as they are; PNG is re-encoded through LosslessFactory
                // from the decoded pixels.
                return d.mediaType().equals("image/jpeg")
                        ? JPEGFactory.createFromByteArray(document, decodedImage.bytes())
                        : LosslessFactory.createFromImage(document, decodedImage.image());
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot embed image", exception);
            } finally {
                // the decoded pixels are not needed once the image is embedded
                decoded.remove(d);
            }
        });
    }

    int cachedEntries() {
        // Sums the three cache sizes, so one image counts once for each cache that holds it.
        return decoded.size() + sizes.size() + embedded.size();
    }

    private Decoded decode(ImageData data) {
        return decoded.computeIfAbsent(data, d -> {
            // The media type is checked before any bytes are read, and only the exact strings
            // image/png and image/jpeg pass.
            if (!d.mediaType().equals("image/png") && !d.mediaType().equals("image/jpeg")) {
                throw new UnsupportedImageException("Unsupported image media type " + d.mediaType()
                        + "; use image/png or image/jpeg");
            }
            try (InputStream in = d.openStream()) {
                byte[] bytes = in.readAllBytes();
                // ImageIO chooses a reader from the bytes themselves, not from the declared media
                // type, and returns null when none recognises them.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                    throw new UnsupportedImageException("Image data cannot be decoded as " + d.mediaType());
                }
                return new Decoded(bytes, image);
            } catch (IOException exception) {
                throw new UnsupportedImageException("Image data cannot be decoded as " + d.mediaType()
                        + ": " + exception.getMessage());
            }
        });
    }
}
