/*
 * Converts a parsed SVG document into a FigureScene for a given box size. build combines the
 * document's view transform with each item's transform. Shapes become PathOps, but only when they
 * have a fill or a stroke. Text items go through text, which places runs with a moving pen and
 * collects them into chunks, and flush, which anchors and emits each chunk. Font families are
 * mapped to ones the measurer knows, and an unknown family produces a warning in the diagnostics.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.internal.svg.SvgDocument;
import io.ixlatra.appfuse.report.internal.svg.SvgStyle;
import io.ixlatra.appfuse.report.internal.svg.Transform;
import io.ixlatra.appfuse.report.node.FontWeight;
import io.ixlatra.appfuse.report.node.ReportColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Flattens a parsed SVG {@link SvgDocument} into a {@link FigureScene}, in document order.
 * Text runs are grouped into chunks that start at each absolute {@code x}; a run without
 * one continues where the previous run ended, {@code dx}/{@code dy} shift relative to that
 * position, and the summed chunk width applies {@code text-anchor}.
 */
final class FigureScenes {
    /**
     * CSS generic family names, matched case-insensitively, that map straight to the measurer's
     * default family without a warning.
     */
    private static final Set<String> GENERIC =
            Set.of(
                    "serif",
                    "sans-serif",
                    "monospace",
                    "cursive",
                    "fantasy",
                    "system-ui",
                    "ui-serif",
                    "ui-sans-serif",
                    "ui-monospace",
                    "ui-rounded");

    private final TextMeasurer measurer;
    private final LayoutDiagnostics diagnostics;

    FigureScenes(TextMeasurer measurer, LayoutDiagnostics diagnostics) {
        this.measurer = measurer;
        this.diagnostics = diagnostics;
    }

    FigureScene build(SvgDocument document, double width, double height, String location) {
        Transform view = document.view(width, height);
        List<FigureScene.Op> ops = new ArrayList<>();
        for (SvgDocument.Item item : document.items()) {
            // The viewport transform from document.view for this width and height is combined with
            // the item's own transform, and every op from the item carries the result.
            Transform transform = view.times(item.transform());
            switch (item) {
                case SvgDocument.Shape shape -> {
                    SvgStyle s = shape.style();
                    // A shape with neither a fill nor a stroke produces no op.
                    if (s.fill() != null || s.stroke() != null) {
                        ops.add(
                                new FigureScene.PathOp(
                                        transform,
                                        shape.path(),
                                        s.fill(),
                                        s.fillAlpha(),
                                        s.evenOdd(),
                                        s.stroke(),
                                        s.strokeAlpha(),
                                        s.strokeWidth(),
                                        s.cap(),
                                        s.join(),
                                        s.miterLimit(),
                                        s.dashes(),
                                        s.dashOffset()));
                    }
                }
                case SvgDocument.Text text -> text(text, transform, location, ops);
            }
        }
        return new FigureScene(ops);
    }

    private record Placed(
            SvgDocument.Run run, TextMeasurer.Measured measured, double x, double y) {}

    private void text(
            SvgDocument.Text text, Transform transform, String location, List<FigureScene.Op> ops) {
        // The pen starts at 0,0 in the text element's coordinates and carries on across runs.
        double x = 0;
        double y = 0;
        List<Placed> chunk = new ArrayList<>();
        for (SvgDocument.Run run : text.runs()) {
            // Only an absolute x starts a new chunk, so the chunk collected so far is flushed and
            // anchored on its own. An absolute y alone keeps the current chunk.
            if (run.x() != null && !chunk.isEmpty()) {
                flush(chunk, transform, ops);
            }
            if (run.x() != null) {
                x = run.x();
            }
            if (run.y() != null) {
                y = run.y();
            }
            // dx and dy are added after any absolute position. For example, x=10 with dx=2 places
            // the run at 12.
            x += run.dx();
            y += run.dy();
            TextMeasurer.Measured measured =
                    measurer.measure(run.text(), resolve(run.style(), location), location);
            chunk.add(new Placed(run, measured, x, y));
            // Advancing by the measured width lets the next run without an x continue right after
            // this one.
            x += measured.width();
        }
        // Emits the last chunk, which no later absolute x would flush.
        flush(chunk, transform, ops);
    }

    private void flush(List<Placed> chunk, Transform transform, List<FigureScene.Op> ops) {
        if (chunk.isEmpty()) {
            return;
        }
        double total = 0;
        for (Placed placed : chunk) {
            total += placed.measured().width();
        }
        // The anchor is read from the chunk's first run only. For example, a total width of 80
        // with MIDDLE gives a shift of -40, which centers the chunk on its starting x.
        double shift =
                switch (chunk.getFirst().run().style().anchor()) {
                    case START -> 0;
                    case MIDDLE -> -total / 2.0;
                    case END -> -total;
                };
        for (Placed placed : chunk) {
            SvgStyle style = placed.run().style();
            // A stroke counts only when its width is positive.
            boolean stroked = style.stroke() != null && style.strokeWidth() > 0;
            // Skipped runs still add to the chunk total and to the pen advance, so hidden text
            // still takes up space.
            if (!style.visible() || (style.fill() == null && !stroked)) {
                continue;
            }
            double size = style.fontSize();
            // Shifts the baseline by a fraction of the font size. For example, size 10 with MIDDLE
            // adds 2.5 and with HANGING adds 8.
            double baseline =
                    placed.y()
                            + switch (style.baseline()) {
                                case ALPHABETIC -> 0;
                                case MIDDLE -> size * 0.25;
                                case CENTRAL -> size * 0.3;
                                case HANGING -> size * 0.8;
                            };
            // The whole run is marked oblique if any of its measured segments is oblique.
            boolean oblique =
                    placed.measured().segments().stream().anyMatch(TextMeasurer.Segment::oblique);
            ops.add(
                    new FigureScene.TextOp(
                            transform,
                            placed.x() + shift,
                            baseline,
                            placed.measured().segments(),
                            size,
                            style.fill(),
                            style.fillAlpha(),
                            stroked ? style.stroke() : null,
                            style.strokeAlpha(),
                            style.strokeWidth(),
                            oblique));
        }
        // Emptied so the caller's list can collect the next chunk.
        chunk.clear();
    }

    private StyleResolver.ResolvedText resolve(SvgStyle style, String location) {
        // This resolved text is only used for measuring, so its color is fixed. The painted colors
        // come from the run's fill and stroke in flush.
        return new StyleResolver.ResolvedText(
                family(style.fontFamily(), location),
                Length.ofPoint(style.fontSize()),
                style.bold() ? FontWeight.BOLD : FontWeight.REGULAR,
                style.italic(),
                ReportColor.BLACK);
    }

    /** A generic family is an explicit choice and silent; only an unknown name warns. */
    private String family(List<String> names, String location) {
        // Names are tried in list order, and the first generic or registered name decides. A
        // generic name listed before a registered one therefore gives the default family.
        for (String name : names) {
            if (GENERIC.contains(name.toLowerCase(Locale.ROOT))) {
                return measurer.defaultFamily();
            }
            if (measurer.hasFamily(name)) {
                return name;
            }
        }
        // An empty family list falls back to the default without a warning.
        if (!names.isEmpty()) {
            diagnostics.warn(
                    "report.font.unknown-family",
                    "None of the SVG font families " + names + " is registered; using '"
                            + measurer.defaultFamily() + "'",
                    location);
        }
        return measurer.defaultFamily();
    }
}
