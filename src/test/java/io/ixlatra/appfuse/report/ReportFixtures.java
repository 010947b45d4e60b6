/*
 * Shared helpers for the report tests: a DejaVu Sans font set with regular, bold and italic faces,
 * read-back of PDF text and page count via PDFBox, a solid orange PNG wrapped as ImageData, and
 * small stream conversions. Each PDF helper loads the document from bytes and closes it before
 * returning.
 */
package io.ixlatra.appfuse.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import io.ixlatra.appfuse.report.node.ImageData;

/** Fonts from Debian's fonts-dejavu packages and PDF text read-back for the report tests. */
final class ReportFixtures {

    static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu");

    private ReportFixtures() {
    }

    static ReportFonts fonts() {
        return ReportFonts.builder()
                .family("DejaVu Sans", f -> f
                        .regular(FontSource.file(DEJAVU.resolve("DejaVuSans.ttf")))
                        .bold(FontSource.file(DEJAVU.resolve("DejaVuSans-Bold.ttf")))
                        .italic(FontSource.file(DEJAVU.resolve("DejaVuSans-Oblique.ttf"))))
                .build();
    }

    static String text(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    static int pages(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return document.getNumberOfPages();
        }
    }

    static ImageData png(int width, int height) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, width, height);
        // dispose releases the graphics context before the image is encoded.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return ImageData.of(out.toByteArray(), "image/png");
    }

    static byte[] bytes(java.io.InputStream in) throws IOException {
        // try (in) closes the caller's stream even when reading fails, so the call takes ownership
        // of the stream passed in.
        try (in) {
            return in.readAllBytes();
        }
    }

    static ByteArrayInputStream stream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
