/*
 * Turns the laid-out boxes for each page into PDF drawing operators on pages of one shared
 * PDDocument. page() adds a new page at the end of the document and paints it. append() reopens an
 * earlier page by its 1-based number and adds more content on top, so that page must already
 * exist. Both calls go through draw(), which sends each box to a painter by its type. Figure boxes
 * get their own clipped, Y-flipped graphics state for their scene ops. alphaStates lives as long
 * as the writer, so transparency states are reused across all pages.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.PageSetup;
import io.ixlatra.appfuse.report.internal.layout.Box;
import io.ixlatra.appfuse.report.internal.layout.FigureScene;
import io.ixlatra.appfuse.report.internal.layout.PageSink;
import io.ixlatra.appfuse.report.internal.svg.PathData;
import io.ixlatra.appfuse.report.internal.svg.Transform;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.ReportColor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

/**
 * Paints the engine's page-local draw list into one PDFBox {@link org.apache.pdfbox.pdmodel.PDPageContentStream}
 * per page and appends those page objects in render order. The layout works top-down; y is flipped only at write
 * time ({@code y = size.height - layoutY}). Oblique text is drawn with a sheared text matrix
 * ({@link #OBLIQUE_SHEAR}) that leans the glyph tops to the right. I/O failures surface as
 * {@link UncheckedIOException}.
 */
final class PdfPageWriter implements PageSink {

    /**
     * Horizontal shear for oblique text (positive = the top leans right like /): tan(12°) ≈ 0.2126.
     */
    private static final float OBLIQUE_SHEAR = (float) Math.tan(Math.toRadians(12.0));

    /**
     * Pages are added here by page() and looked up by index in append().
     */
    private final PDDocument document;
    private final PdfImages images;
    /**
     * Every new page uses this media box, and its height is the base for every y() flip.
     */
    private final PDRectangle size;
    /**
     * Keyed by the alpha pair rounded to thousandths. Two pairs that round to the same key reuse
     * the state built for the first one.
     */
    private final Map<String, PDExtendedGraphicsState> alphaStates = new HashMap<>();

    PdfPageWriter(final PDDocument document, final PageSetup setup, final PdfImages images) {
        this.document = document;
        this.images = images;
        // The width and height from the setup are converted to points. The rectangle starts at the
        // origin.
        size = new PDRectangle((float) setup.width().toPoint(), (float) setup.height().toPoint());
    }

    @Override
    public void page(final int number, final List<Box> boxes) {
        // The page number is not used; the page goes to the end of the document, so page() calls
        // must arrive in page order.
        final var page = new PDPage(size);
        document.addPage(page);
        draw(page, boxes, AppendMode.OVERWRITE);
    }

    @Override
    public void append(final int number, final List<Box> boxes) {
        // number is 1-based and getPage is 0-based, so append(3, boxes) paints onto index 2.
        draw(document.getPage(number - 1), boxes, AppendMode.APPEND);
    }

    private void draw(final PDPage page, final List<Box> boxes, final AppendMode mode) {
        // The last two flags compress the stream and reset the context. In append mode, the reset
        // wraps the existing content in save/restore so its graphics state does not leak into the
        // new content.
        try (var cs = new PDPageContentStream(document, page, mode, true, true)) {
            for (final var box : boxes) {
                // Only these three box kinds carry a LineStyle. Every other kind yields null, and
                // no state is saved for it.
                final var line = switch (box) {
                    case Box.RectBox rect -> rect.stroke();
                    case Box.RuleBox rule -> rule.style();
                    case Box.BorderBox border -> border.style();
                    default -> null;
                };
                // A dash pattern is graphics state; scope it to this box.
                final var dashed = line != null && !line.dashPattern().isEmpty();
                // Only dashed styles are scoped. Solid strokes set their colour and width
                // unscoped, and later boxes keep them until they set their own.
                if (dashed) {
                    cs.saveGraphicsState();
                }
                // The restore runs even when painting the box throws, so save and restore stay
                // paired.
                try {
                    switch (box) {
                        case Box.RectBox rect -> rect(cs, rect);
                        case Box.RuleBox rule -> rule(cs, rule);
                        case Box.BorderBox border -> border(cs, border);
                        case Box.TextBox text -> text(cs, text);
                        // drawImage takes the bottom-left corner. With a page height of 842, an
                        // image at y 100 and 50 high is placed at PDF y 692.
                        case Box.ImageBox image -> cs.drawImage(images.embed(image.data()), (float) image.x(),
                                y(image.y() + image.height()), (float) image.width(), (float) image.height());
                        case Box.FigureBox figure -> figure(cs, figure);
                    }
                } finally {
                    if (dashed) {
                        cs.restoreGraphicsState();
                    }
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Layout y (down from the top) → PDF y (up from the bottom edge). */
    private float y(final double top) {
        // For example, a page height of 842 and a top of 100 give 742.
        return size.getHeight() - (float) top;
    }

    private void rect(final PDPageContentStream cs, final Box.RectBox rect) throws IOException {
        final var x = (float) rect.x();
        // addRect needs the lower-left corner, which is the layout bottom edge flipped.
        final var y = y(rect.y() + rect.height());
        // The fill is painted first, so the stroke lies over the fill's edge.
        if (rect.fill() != null) {
            fill(cs, rect.fill());
            cs.addRect(x, y, (float) rect.width(), (float) rect.height());
            cs.fill();
        }
        if (rect.stroke() != null) {
            stroke(cs, rect.stroke());
            // The path is added again because fill() ends the current path.
            cs.addRect(x, y, (float) rect.width(), (float) rect.height());
            cs.stroke();
        }
    }

    private void rule(final PDPageContentStream cs, final Box.RuleBox rule) throws IOException {
        stroke(cs, rule.style());
        // Both ends share one y, so the rule is always horizontal.
        cs.moveTo((float) rule.x1(), y(rule.y()));
        cs.lineTo((float) rule.x2(), y(rule.y()));
        cs.stroke();
    }

    private void border(final PDPageContentStream cs, final Box.BorderBox border) throws IOException {
        stroke(cs, border.style());
        // Each end has its own y, so a border segment can run in any direction.
        cs.moveTo((float) border.x1(), y(border.y1()));
        cs.lineTo((float) border.x2(), y(border.y2()));
        cs.stroke();
    }

    private void text(final PDPageContentStream cs, final Box.TextBox text) throws IOException {
        // The cast only works for fonts loaded by PdfFonts. Any other font type throws
        // ClassCastException.
        final var font = ((PdfFonts.Loaded) text.font()).font;
        cs.beginText();
        fill(cs, text.color());
        cs.setFont(font, (float) text.size());
        // The text matrix places the baseline; for oblique text it also shears the glyphs.
        final var x = (float) text.x();
        final var y = y(text.baseline());
        // spotless:off
        cs.setTextMatrix(text.oblique()
                // oblique: glyph tops lean to the right
            ? new Matrix(1, 0, OBLIQUE_SHEAR, 1, x, y)
            : Matrix.getTranslateInstance(x, y));
        // spotless:on
        cs.showText(text.text());
        cs.endText();
    }

    /**
     * A vector figure: the Y-down scene coordinates are flipped into the Y-up PDF page through a
     * single outer Y-negation anchored at the figure origin, then each scene op renders as native PDF
     * operators — paths as path ops, glyphs as text with the embedded fonts. The clip confines ink to
     * the laid-out frame.
     */
    private void figure(final PDPageContentStream cs, final Box.FigureBox figure) throws IOException {
        // This save pairs with the restore at the end of figure(), so the clip and flip end with
        // the figure.
        cs.saveGraphicsState();
        // spotless:off
        cs.addRect((float) figure.x(), y(figure.y() + figure.height()),
                    (float) figure.width(), (float) figure.height());
        cs.clip();
        // A scene point (sx, sy) lands at (figure.x + sx, y(figure.y) - sy). With a page height of
        // 842 and figure.y 100, the point (10, 20) ends up at PDF y 722.
        cs.transform(new Matrix(1, 0, 0, -1, (float) figure.x(), y(figure.y())));
        // spotless:on
        for (final var op : figure.scene().ops()) {
            // This save is made per op, so an op's transform, colours, alpha and dash do not leak
            // into the next op.
            cs.saveGraphicsState();
            // spotless:off
            cs.transform(matrix(op.transform()));
            // spotless:on
            switch (op) {
                case FigureScene.PathOp path -> path(cs, path);
                case FigureScene.TextOp text -> sceneText(cs, text);
            }
            cs.restoreGraphicsState();
        }
        cs.restoreGraphicsState();
    }

    private static Matrix matrix(final Transform t) {
        // spotless:off
        return new Matrix((float) t.a(), (float) t.b(), (float) t.c(), (float) t.d(),
                (float) t.e(), (float) t.f());
        // spotless:on
    }

    private void path(final PDPageContentStream cs, final FigureScene.PathOp op) throws IOException {
        final var fill = op.fill() != null;
        // A stroke width of zero or less counts as no stroke.
        final var stroke = op.stroke() != null && op.strokeWidth() > 0;
        if (!fill && !stroke) {
            // Nothing is painted, and no path is built.
            return;
        }
        // A missing channel counts as opaque, so it does not force a graphics state on its own.
        alpha(cs, fill ? op.fillAlpha() : 1, stroke ? op.strokeAlpha() : 1);
        if (fill) {
            rgb(cs, op.fill(), false);
        }
        if (stroke) {
            rgb(cs, op.stroke(), true);
            cs.setLineWidth((float) op.strokeWidth());
            // PDF cap/join codes are taken from the enum declaration order.
            cs.setLineCapStyle(op.cap().ordinal());
            cs.setLineJoinStyle(op.join().ordinal());
            cs.setMiterLimit((float) op.miterLimit());
            // The dash is only set when the op has one. The restore after the op clears it again.
            if (op.dashes() != null) {
                final var dashes = new float[op.dashes().length];
                for (var i = 0; i < dashes.length; i++) {
                    dashes[i] = (float) op.dashes()[i];
                }
                cs.setLineDashPattern(dashes, (float) op.dashOffset());
            }
        }
        // The coordinates stay in scene space. The op transform and the outer flip are already in
        // the current transformation matrix.
        for (final var segment : op.path().segments()) {
            switch (segment) {
                case PathData.MoveTo move -> cs.moveTo((float) move.x(), (float) move.y());
                case PathData.LineTo line -> cs.lineTo((float) line.x(), (float) line.y());
                case PathData.CubicTo curve -> cs.curveTo((float) curve.x1(), (float) curve.y1(), (float) curve.x2(),
                    (float) curve.y2(), (float) curve.x(), (float) curve.y());
                case PathData.Close close -> cs.closePath();
            }
        }
        // evenOdd picks the fill rule. A stroke-only path ignores it.
        if (fill && stroke) {
            if (op.evenOdd()) {
                cs.fillAndStrokeEvenOdd();
            } else {
                cs.fillAndStroke();
            }
        } else if (fill) {
            if (op.evenOdd()) {
                cs.fillEvenOdd();
            } else {
                cs.fill();
            }
        } else {
            cs.stroke();
        }
    }

    private void sceneText(final PDPageContentStream cs, final FigureScene.TextOp op) throws IOException {
        final var fill = op.fill() != null;
        final var stroke = op.stroke() != null;
        // Alpha is set before beginText, just as it is for paths.
        alpha(cs, fill ? op.fillAlpha() : 1, stroke ? op.strokeAlpha() : 1);
        cs.beginText();
        if (fill) {
            rgb(cs, op.fill(), false);
        }
        if (stroke) {
            rgb(cs, op.stroke(), true);
            cs.setLineWidth((float) op.strokeWidth());
        }
        // With neither fill nor stroke, the text is still placed but leaves no ink.
        cs.setRenderingMode(
                fill && stroke
                        ? RenderingMode.FILL_STROKE
                        : stroke ? RenderingMode.STROKE : fill ? RenderingMode.FILL : RenderingMode.NEITHER);
        // One text matrix per segment placed end to end in the flipped (Y-down) scene space, where a
        // positive shear leans the glyph top to the right (italic); the outer negation returns it upright.
        var x = op.x();
        // x starts at op.x and grows by each segment's width. Segments 30 and 12 wide, starting at
        // 5, are placed at 5 and 35.
        for (final var segment : op.segments()) {
            cs.setFont(((PdfFonts.Loaded) segment.font()).font, (float) op.size());
            cs.setTextMatrix(
                    // spotless:off
                    new Matrix(1, 0, segment.oblique() ? OBLIQUE_SHEAR : 0, -1,
                        (float) x, (float) op.baseline()));
                    // spotless:on
            cs.showText(segment.text());
            x += segment.width();
        }
        cs.endText();
    }

    /** Alpha via a graphics state cached per alpha pair; fully opaque ops set no state. */
    private void alpha(final PDPageContentStream cs, final double fill, final double stroke) throws IOException {
        // Values of 1 or more are opaque. Skipping here relies on the per-op restore in figure()
        // to drop alpha left by an earlier op.
        if (fill >= 1 && stroke >= 1) {
            return;
        }
        // For example, alphas 0.25 and 1 give the key "250:1000".
        final var key = Math.round(fill * 1000) + ":" + Math.round(stroke * 1000);
        final var state = alphaStates.computeIfAbsent(key, k -> {
            final var gs = new PDExtendedGraphicsState();
            gs.setNonStrokingAlphaConstant((float) fill);
            gs.setStrokingAlphaConstant((float) stroke);
            return gs;
        });
        cs.setGraphicsStateParameters(state);
    }

    private static void rgb(final PDPageContentStream cs, final int rgb, final boolean stroking) throws IOException {
        // The int holds 0xRRGGBB, and bits above 24 are ignored. 0x3366CC gives 0.2, 0.4 and 0.8.
        final var r = ((rgb >> 16) & 0xff) / 255f;
        final var g = ((rgb >> 8) & 0xff) / 255f;
        final var b = (rgb & 0xff) / 255f;
        if (stroking) {
            cs.setStrokingColor(r, g, b);
        } else {
            cs.setNonStrokingColor(r, g, b);
        }
    }

    private static void fill(final PDPageContentStream cs, final ReportColor color) throws IOException {
        cs.setNonStrokingColor(red(color), green(color), blue(color));
    }

    private static void stroke(final PDPageContentStream cs, final LineStyle style) throws IOException {
        cs.setStrokingColor(red(style.color()), green(style.color()), blue(style.color()));
        // Widths and dash lengths are converted to points.
        cs.setLineWidth((float) style.width().toPoint());
        // An empty pattern leaves the current dash unchanged. draw() scopes non-empty patterns so
        // they end with their box.
        if (!style.dashPattern().isEmpty()) {
            final var pattern = new float[style.dashPattern().size()];
            for (var i = 0; i < pattern.length; i++) {
                pattern[i] = (float) style.dashPattern().get(i).toPoint();
            }
            cs.setLineDashPattern(pattern, (float) style.dashPhase().toPoint());
        }
    }

    private static float red(final ReportColor c) {
        // Uses the same 0xRRGGBB unpacking as rgb().
        return ((c.rgb() >> 16) & 0xff) / 255f;
    }

    private static float green(final ReportColor c) {
        return ((c.rgb() >> 8) & 0xff) / 255f;
    }

    private static float blue(final ReportColor c) {
        return (c.rgb() & 0xff) / 255f;
    }
}
