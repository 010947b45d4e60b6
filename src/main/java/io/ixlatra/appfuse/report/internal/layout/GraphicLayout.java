/*
 * Sizes images and figures for a column and turns them into boxes. prepareImage and prepareFigure
 * resolve a size, let fit() shrink it to the frame width and the vertical capacity, and lay out
 * any caption in a smaller centered paragraph. boxes() then places the resulting Prepared at a
 * given top, centered in the frame, with caption lines below. A graphic scaled for height produces
 * a warning; a caption that leaves no room fails.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.internal.svg.SvgDocument;
import io.ixlatra.appfuse.report.internal.svg.SvgException;
import io.ixlatra.appfuse.report.internal.svg.SvgParser;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.Figure;
import io.ixlatra.appfuse.report.node.FigureContent;
import io.ixlatra.appfuse.report.node.Image;
import io.ixlatra.appfuse.report.node.ImageData;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.ParagraphStyle;
import io.ixlatra.appfuse.report.node.TextStyle;

import java.util.ArrayList;
import java.util.List;

final class GraphicLayout {
    /**
     * Gap in points between graphic and caption, counted only when a caption exists.
     */
    static final double CAPTION_GAP = 4;
    private final LineLayout lineLayout;
    private final ImageInspector images;
    private final LayoutDiagnostics diagnostics;
    private final FigureScenes scenes;
    /**
     * Caption paragraph: centered, at 0.85 of the body text size, so 10pt body text gives 8.5pt
     * captions.
     */
    private final StyleResolver.ResolvedParagraph small;

    GraphicLayout(StyleResolver resolver, LineLayout lineLayout, TextMeasurer measurer,
                  ImageInspector images, LayoutDiagnostics diagnostics) {
        this.lineLayout = lineLayout;
        this.images = images;
        this.diagnostics = diagnostics;
        this.scenes = new FigureScenes(measurer, diagnostics);
        var body = resolver.paragraph(null).text();
        var smallStyle = TextStyle.inherit().withSize(Length.ofPoint(body.size().toPoint() * 0.85));
        this.small = resolver.paragraph(ParagraphStyle.inherit().withAlign(Align.CENTER).withText(smallStyle));
    }

    sealed interface Graphic permits Raster, Vector {
    }

    /**
     * dx and dy offset the drawn image inside the prepared box, letting a raster figure sit
     * centered within it.
     */
    record Raster(ImageData image, double dx, double dy, double width, double height) implements Graphic {
    }

    record Vector(FigureScene scene) implements Graphic {
    }

    record Prepared(double width, double height, Graphic graphic, List<LineLayout.Line> captionLines,
                    double captionHeight) {
        /**
         * Example: graphic height 100 with caption lines of 12 and 12 gives 100 + 4 + 24 = 128.
         */
        double totalHeight() {
            return height + (captionLines.isEmpty() ? 0 : CAPTION_GAP + captionHeight);
        }
    }

    /**
     * A single given dimension sets the other from the pixel aspect ratio; with both given the
     * image may be stretched, with neither the pixel counts are used as points. Example: 400×200
     * px with width 100pt gives height 50pt.
     */
    Prepared prepareImage(Image image, double frameWidth, double capacity, String location) {
        var measured = inspect(image.data(), location);
        double ratio = (double) measured.heightPx() / measured.widthPx();
        double width;
        double height;
        if (image.width() != null && image.height() != null) {
            width = image.width().toPoint();
            height = image.height().toPoint();
        } else if (image.width() != null) {
            width = image.width().toPoint();
            height = width * ratio;
        } else if (image.height() != null) {
            height = image.height().toPoint();
            width = height / ratio;
        } else {
            width = measured.widthPx();
            height = measured.heightPx();
        }
        var fitted = fit(width, height, image.caption(), frameWidth, capacity, location);
        return prepared(fitted, new Raster(image.data(), 0, 0, fitted.width(), fitted.height()));
    }

    Prepared prepareFigure(Figure figure, double frameWidth, double capacity, String location) {
        var fitted = fit(figure.width().toPoint(), figure.height().toPoint(), figure.caption(),
                frameWidth, capacity, location);
        return switch (figure.content()) {
            case FigureContent.Svg svg -> {
                try {
                    var document = SvgParser.parse(svg.markup());
                    // The scene is built at the fitted size; parser errors fail with the
                    // exception's own kind code.
                    yield prepared(fitted, new Vector(scenes.build(document, fitted.width(), fitted.height(), location)));
                } catch (SvgException e) {
                    throw diagnostics.fail(e.kind().code(), e.getMessage(), location);
                }
            }
            case FigureContent.Raster raster -> {
                var measured = inspect(raster.image(), location);
                // The raster is scaled uniformly to fit inside the figure box and centered.
                // Example: box 200×100, image 400×400 gives scale 0.25, a 100×100 image at dx 50,
                // dy 0.
                double scale = Math.min(fitted.width() / measured.widthPx(),
                        fitted.height() / measured.heightPx());
                double width = measured.widthPx() * scale;
                double height = measured.heightPx() * scale;
                yield prepared(fitted, new Raster(raster.image(),
                        (fitted.width() - width) / 2.0, (fitted.height() - height) / 2.0, width, height));
            }
        };
    }

    private ImageInspector.Size inspect(ImageData data, String location) {
        try {
            return images.inspect(data);
        } catch (ImageInspector.UnsupportedImageException e) {
            throw diagnostics.fail(LayoutCodes.IMAGE_UNSUPPORTED, e.getMessage(), location);
        }
    }

    private static Prepared prepared(Fitted fitted, Graphic graphic) {
        return new Prepared(fitted.width(), fitted.height(), graphic, fitted.captionLines(),
                fitted.captionHeight());
    }

    /**
     * Width is shrunk first, keeping the aspect ratio; then, if graphic plus caption exceed
     * capacity, the graphic alone is scaled so its height fills what the caption leaves. Example:
     * height 300, caption 20 plus gap 4, capacity 200 gives available 176, scale about 0.59,
     * warning 59%.
     */
    private Fitted fit(double width, double height, List<Inline> caption, double frameWidth,
                       double capacity, String location) {
        if (width > frameWidth) {
            // Example: 600×200 in a 300-wide frame becomes 300×100.
            height = height * frameWidth / width;
            width = frameWidth;
        }
        var captionLines = caption.isEmpty() ? List.<LineLayout.Line>of()
                : lineLayout.layout(caption, small, frameWidth, location);
        var captionHeight = captionLines.stream().mapToDouble(LineLayout.Line::height).sum();
        double captionPart = captionLines.isEmpty() ? 0 : CAPTION_GAP + captionHeight;
        if (!Geometry.fits(height + captionPart, capacity)) {
            double available = capacity - captionPart;
            // When the caption alone uses up the capacity, no scale can help, so layout fails.
            if (available <= Geometry.EPSILON) {
                throw diagnostics.fail("report.layout.no-space", "Not enough vertical space for the caption "
                        + "(needs %.1fpt, available %.1fpt)".formatted(captionPart, capacity), location);
            }
            double scale = available / height;
            diagnostics.warn(LayoutCodes.FIGURE_SCALED,
                    "Graphic scaled to %.0f%% to fit the available height".formatted(scale * 100), location);
            width *= scale;
            height = available;
        }
        return new Fitted(width, height, captionLines, captionHeight);
    }

    private record Fitted(double width, double height, List<LineLayout.Line> captionLines, double captionHeight) {
    }

    List<Box> boxes(Prepared prepared, Frame frame, double top) {
        var boxes = new ArrayList<Box>();
        // Horizontally centers the prepared box within the frame.
        double x = frame.x() + (frame.width() - prepared.width()) / 2.0;
        switch (prepared.graphic()) {
            case Raster raster -> boxes.add(new Box.ImageBox(x + raster.dx(), top + raster.dy(),
                    raster.width(), raster.height(), raster.image()));
            case Vector vector -> boxes.add(new Box.FigureBox(x, top, prepared.width(), prepared.height(),
                    vector.scene()));
        }
        // Caption lines start CAPTION_GAP below the graphic box and stack by each line's height.
        double captionTop = top + prepared.height() + CAPTION_GAP;
        for (var line : prepared.captionLines()) {
            addLine(boxes, line, frame, captionTop);
            captionTop += line.height();
        }
        return boxes;
    }

    /**
     * Item x values are relative to the frame's left edge; each text box sits at the line's
     * baseline below top.
     */
    static void addLine(List<Box> boxes, LineLayout.Line line, Frame frame, double top) {
        for (var item : line.items()) {
            boxes.add(new Box.TextBox(frame.x() + item.x(), top + line.baseline(), item.segment().font(),
                    item.size(), item.color(), item.segment().oblique(), item.segment().text()));
        }
    }
}
