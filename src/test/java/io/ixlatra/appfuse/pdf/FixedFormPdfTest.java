/*
 * Builds one fixed-position form that holds every element kind FixedDocument offers, renders it
 * with FixedPdfRenderer and reads the PDF back with PDFBox to check text, pixels and layer
 * filtering. form() combines the helper-made background PDF and PNG bytes into a single page, and
 * each render call takes that document plus an Options value. The second test checks
 * FixedTextMeasurer widths against advance widths read straight from the font file. Both tests
 * need the DejaVu fonts at the fixed system path held in DEJAVU.
 */
package io.ixlatra.appfuse.pdf;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.report.FontSource;
import io.ixlatra.appfuse.report.ReportFonts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import io.ixlatra.appfuse.pdf.FixedDocument.Align;
import io.ixlatra.appfuse.pdf.FixedDocument.BarcodeType;
import io.ixlatra.appfuse.pdf.FixedDocument.Frame;
import io.ixlatra.appfuse.pdf.FixedDocument.Layer;
import io.ixlatra.appfuse.pdf.FixedDocument.TextMode;

class FixedFormPdfTest {

    static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu");

    /**
     * Only regular and bold faces are registered, which covers the bold title and the plain name
     * text that form() uses.
     */
    static ReportFonts fonts() {
        return ReportFonts.builder().family("DejaVu Sans", f -> f
                .regular(FontSource.file(DEJAVU.resolve("DejaVuSans.ttf")))
                .bold(FontSource.file(DEJAVU.resolve("DejaVuSans-Bold.ttf")))).build();
    }

    /**
     * Builds a single A4 page with a light blue 300 by 300 point square at the PDF origin, which
     * is the bottom-left corner, and serialises it to bytes so it can serve as a PdfBackground.
     */
    static byte[] backgroundPdf() throws Exception {
        try (PDDocument background = new PDDocument()) {
            PDPage page = new PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.A4);
            background.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(background, page)) {
                cs.setNonStrokingColor(0.9f, 0.9f, 1f);
                cs.addRect(0, 0, 300, 300);
                cs.fill();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            background.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Builds a 20 by 10 pixel solid blue PNG, the same 2:1 shape as the 20 by 10 frame the logo
     * image is placed in.
     */
    static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 20, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The name argument is the only input that varies between forms. It goes into the
     * VARIABLE-layer name text, which wraps inside its 60 by 30 frame, while the title, box,
     * stamp, cut line and logo sit on the STATIC layer. The page size of 210 by 297 has the same
     * proportions as the A4 background.
     */
    static FixedDocument form(String name) throws Exception {
        return new FixedDocument("Shipping label", List.of(new FixedDocument.Page(210, 297, List.of(
                new FixedDocument.PdfBackground("bg", backgroundPdf(), 1),
                new FixedDocument.Text("title", Layer.STATIC, new Frame(10, 10, 120, 10), "SHIPPING LABEL", "DejaVu Sans",
                        14, 16, true, 0x000000, Align.LEFT, TextMode.SINGLE_LINE),
                new FixedDocument.Text("name", Layer.VARIABLE, new Frame(10, 30, 60, 30), name, "DejaVu Sans",
                        10, 12, false, 0x202020, Align.LEFT, TextMode.WRAP),
                new FixedDocument.Rectangle("box", Layer.STATIC, new Frame(8, 28, 64, 34), 0.8, 0x000000, null),
                new FixedDocument.Ellipse("stamp", Layer.STATIC, new Frame(150, 10, 40, 20), 1, 0xcc0000, 0xffeeee),
                new FixedDocument.Line("cut", Layer.STATIC, 0, 100, 210, 100, 0.5, 0x888888, true),
                new FixedDocument.Image("logo", Layer.STATIC, new Frame(150, 40, 20, 10), png(), "image/png"),
                new FixedDocument.Barcode("track", Layer.VARIABLE, 10, 70, BarcodeType.CODE_128, "TRACK-0042", 0.3, 12, 10),
                new FixedDocument.Barcode("qr", Layer.VARIABLE, 150, 60, BarcodeType.QR, "https://example.test/t/42", 0.8, 20, 4)))));
    }

    @Test
    void fixedFormsDrawEveryElementWithLayersOffsetsAndStrictGlyphs() throws Exception {
        FixedPdfRenderer renderer = FixedPdfRenderer.create(fonts());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The long name makes WRAP mode spread it over several lines, so the test checks that its
        // first and last words both reach the extracted text.
        FixedPdfRenderer.Result result = renderer.render(form("Ann Example, 42 Long Street Name, Springfield"), out,
                new FixedPdfRenderer.Options(false, 1.5, -1, java.time.Clock.systemUTC(), () -> false));
        assertThat(result.pages()).isEqualTo(1);
        try (PDDocument document = Loader.loadPDF(out.toByteArray())) {
            String text = new PDFTextStripper().getText(document);
            assertThat(text).contains("SHIPPING LABEL", "Ann Example", "Springfield");
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 60);
            // Writes the rendered page under target/ so it can be inspected by eye.
            ImageIO.write(image, "png", Path.of("target", "fixed-form.png").toFile());
            // The background page's fill sits at the bottom left of the form.
            assertThat(image.getRGB(10, image.getHeight() - 10) & 0xffffff).isNotEqualTo(0xffffff);
        }

        ByteArrayOutputStream overlay = new ByteArrayOutputStream();
        // With the first option set to true, only VARIABLE-layer content is expected in the
        // output: "Bob" appears, but the STATIC title does not.
        renderer.render(form("Bob"), overlay, new FixedPdfRenderer.Options(true, 0, 0, java.time.Clock.systemUTC(), () -> false));
        try (PDDocument document = Loader.loadPDF(overlay.toByteArray())) {
            String text = new PDFTextStripper().getText(document);
            assertThat(text).contains("Bob").doesNotContain("SHIPPING LABEL");
        }

        // Under the STRICT layout policy, text that the registered DejaVu Sans faces have no
        // glyphs for, such as these CJK characters, is expected to make render throw
        // FixedLayoutException.
        assertThatThrownBy(() -> renderer.render(form("名字"), new ByteArrayOutputStream(),
                FixedPdfRenderer.Options.defaults().layoutPolicy(FixedPdfRenderer.LayoutPolicy.STRICT)))
                .isInstanceOf(FixedLayoutException.class);
        // The barcode check runs in the constructor, not at render time. Code 39 has no lowercase
        // letters, so the value "lower" is refused before any renderer is involved.
        assertThatThrownBy(() -> new FixedDocument.Barcode("c39", Layer.VARIABLE, 0, 0, BarcodeType.CODE_39, "lower", 0.3, 10, 10))
                .isInstanceOf(FixedLayoutException.class);
    }

    @Test
    void measuredWidthsMatchTheRenderedText() throws Exception {
        try (FixedTextMeasurer measurer = FixedTextMeasurer.create(fonts())) {
            FixedTextMeasurer.Measurement plain = measurer.measure("Hello", "DejaVu Sans", 10, false);
            FixedTextMeasurer.Measurement bold = measurer.measure("Hello", "DejaVu Sans", 10, true);
            // Five glyphs at 10 points must come to more than 20 points in total, and the bold
            // face must be wider than the regular face for the same text.
            assertThat(plain.widthPt()).isGreaterThan(20).isLessThan(bold.widthPt());
            // Doubling the text must double the width to within 0.01 pt, so widths add up glyph by
            // glyph with no adjustment across the join.
            assertThat(measurer.measure("HelloHello", "DejaVu Sans", 10, false).widthPt()).isCloseTo(2 * plain.widthPt(), org.assertj.core.data.Offset.offset(0.01));
            // The renderer lays text out with the font's own advance widths, so those are the reference.
            org.apache.fontbox.ttf.TrueTypeFont ttf = new org.apache.fontbox.ttf.TTFParser().parse(
                    new org.apache.pdfbox.io.RandomAccessReadBufferedFile(DEJAVU.resolve("DejaVuSans.ttf").toFile()));
            double expected = 0;
            for (char c : "Hello".toCharArray()) {
                // Each advance is in font units, so it is scaled by point size over units per em.
                // For example, an advance of 1229 units in a 2048-unit em at 10 pt gives 1229 * 10
                // / 2048 ≈ 6.0 pt.
                expected += ttf.getAdvanceWidth(ttf.getUnicodeCmapLookup().getGlyphId(c)) * 10.0 / ttf.getUnitsPerEm();
            }
            assertThat(plain.widthPt()).isCloseTo(expected, org.assertj.core.data.Offset.offset(0.01));
            ttf.close();
        }
    }
}
