package io.ixlatra.appfuse.report.internal.svg;

import java.util.Arrays;
import java.util.List;

/**
 * A parsed SVG figure: the user rectangle the {@code viewBox} selects, the {@code
 * preserveAspectRatio} honored against the destination box, and the drawable items.
 *
 * <p>{@link #checkRanges} enforces numeric ranges on the figure as transformed for one
 * destination box: every drawn control point and every transformed stroke width must
 * stay within {@code ±1e6}, and every transformed text font size within 1e4pt. Text
 * advances are estimated from their character count ({@link #MAX_ADVANCE_EM}).
 */
public record SvgDocument(double viewX, double viewY, double viewWidth, double viewHeight,
                          Align align, boolean slice, List<Item> items) {

    /** A character advances the pen by at most this many pt per pt of font size. */
    static final double MAX_ADVANCE_EM = 2.0;

    public SvgDocument {
        // List.copyOf makes the list unmodifiable and rejects null elements.
        items = List.copyOf(items);
    }

    /** A {@code preserveAspectRatio} alignment keyword. */
    public enum Align {
        /**
         * Each value is the fraction of leftover space placed before the content: 0 for min, 0.5
         * for mid, 1 for max.
         */
        X_MIN_Y_MIN(0, 0), X_MID_Y_MIN(0.5, 0), X_MAX_Y_MIN(1, 0),
        X_MIN_Y_MID(0, 0.5), X_MID_Y_MID(0.5, 0.5), X_MAX_Y_MID(1, 0.5),
        X_MIN_Y_MAX(0, 1), X_MID_Y_MAX(0.5, 1), X_MAX_Y_MAX(1, 1);

        final double x;
        final double y;

        Align(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /** A drawable figure: a filled/stroked path or text. */
    public sealed interface Item permits Shape, Text {

        Transform transform();

        SvgStyle style();

        /** The location description attached to diagnostics. */
        String location();
    }

    public record Shape(Transform transform, SvgStyle style, PathData path, String location)
            implements Item {
    }

    public record Text(Transform transform, SvgStyle style, List<Run> runs, String location)
            implements Item {

        public Text {
            runs = List.copyOf(runs);
        }
    }

    /**
     * One positioned span of a flowed text. {@code x} and {@code y} are absolute: a
     * present value repositions the span, an absent one keeps the pen. {@code dx} and
     * {@code dy} shift it relative to the pen.
     */
    public record Run(String text, Double x, Double y, double dx, double dy, SvgStyle style) {
    }

    /** The matrix mapping user coordinates into the destination rectangle. */
    public Transform view(double width, double height) {
        // A zero viewWidth or viewHeight gives an infinite or NaN scale, which checkRanges
        // rejects.
        double sx = width / viewWidth;
        double sy = height / viewHeight;
        // With no alignment, each axis scales independently. Example: a 100x50 viewBox drawn into
        // 200x200 gives sx=2 and sy=4.
        if (align == null) {
            return new Transform(sx, 0, 0, sy, -viewX * sx, -viewY * sy);
        }
        // Meet uses s=2 and X_MID_Y_MID gives ty=(200-100)*0.5=50. Slice uses s=4, so
        // tx=(200-400)*0.5=-100 and the overflow is cropped.
        double s = slice ? Math.max(sx, sy) : Math.min(sx, sy);
        double tx = -viewX * s + (width - viewWidth * s) * align.x;
        double ty = -viewY * s + (height - viewHeight * s) * align.y;
        return new Transform(s, 0, 0, s, tx, ty);
    }

    /**
     * Checks the functional ranges against the destination box, throwing a {@code
     * SvgException} with {@code OUT_OF_RANGE} naming the offending element.
     */
    public void checkRanges(double width, double height) {
        Transform view = view(width, height);
        double sx = Math.abs(view.a());
        double sy = Math.abs(view.d());
        for (double s : new double[]{sx, sy}) {
            // The check is written negated so that a NaN scale fails and is rejected.
            if (!(s >= SvgLimits.MIN_VIEW_SCALE) || !(s <= SvgLimits.MAX_VIEW_SCALE)) {
                throw outOfRange("viewBox maps to the figure with scale " + s
                        + ", outside [1e-6, 1e6]", "svg");
            }
        }
        for (Item item : items) {
            Transform m = view.times(item.transform());
            // The matrix itself is checked before any point, so an oversized transform is reported
            // as such.
            if (!m.within(SvgLimits.MAX_DERIVED)) {
                throw outOfRange("Accumulated transform " + m + " exceeds 1e6", item.location());
            }
            double scale = m.maxScale();
            switch (item) {
                case Shape shape -> {
                    shape.path().forEachPoint((x, y) -> point(m, x, y, shape.location()));
                    // The stroke is scaled by the matrix's largest scale, so the bound also covers
                    // non-uniform transforms.
                    double width2 = shape.style().strokeWidth() * scale;
                    // isFinite is needed because NaN is never greater than the limit.
                    if (!Double.isFinite(width2) || width2 > SvgLimits.MAX_DERIVED) {
                        throw outOfRange("Transformed stroke width " + width2
                                + " exceeds 1e6", shape.location());
                    }
                }
                case Text text -> textRanges(m, scale, text);
            }
        }
    }

    /**
     * Bounds each run without real layout. lo stays at the run's chunk start and reaches back by
     * the chunk's whole estimated advance. hi accumulates advances, so a chunk shifted left by up
     * to its full width is still covered.
     */
    private static void textRanges(Transform m, double scale, Text text) {
        // Pass 1: the total advance of the chunk each run belongs to
        List<Run> runs = text.runs();
        double[] chunkMax = new double[runs.size()];
        double total = 0;
        int chunkStart = 0;
        for (int i = 0; i < runs.size(); i++) {
            // The first run always opens a chunk, even without an x.
            if (i > 0 && runs.get(i).x() != null) {
                // A repositioned run starts a new chunk; the previous chunk's span is known
                Arrays.fill(chunkMax, chunkStart, i, total);
                chunkStart = i;
                total = 0;
            }
            total += advance(runs.get(i));
        }
        Arrays.fill(chunkMax, chunkStart, runs.size(), total);
        // Pass 2: check every transformed font size and control point
        double lo = 0;
        double hi = 0;
        double y = 0;
        for (int i = 0; i < runs.size(); i++) {
            Run run = runs.get(i);
            double size = run.style().fontSize() * scale;
            if (!Double.isFinite(size) || size > SvgLimits.MAX_FONT_SIZE) {
                throw outOfRange("Transformed font size " + size + "pt exceeds 10000pt",
                        text.location());
            }
            if (run.x() != null) {
                lo = run.x();
                hi = run.x();
            }
            // An absent y keeps the previous baseline, which starts at 0.
            if (run.y() != null) {
                y = run.y();
            }
            lo += run.dx();
            hi += run.dx();
            y += run.dy();
            double advance = advance(run);
            point(m, lo - chunkMax[i], y, text.location());
            point(m, hi + advance, y, text.location());
            hi += advance;
        }
    }

    private static double advance(Run run) {
        // Counts code points, so a surrogate pair counts once. Example: 5 characters at 12pt give
        // 5 * 12 * 2 = 120pt.
        return run.text().codePointCount(0, run.text().length())
                * run.style().fontSize() * MAX_ADVANCE_EM;
    }

    private static void point(Transform m, double x, double y, String location) {
        double px = m.x(x, y);
        double py = m.y(x, y);
        if (!Double.isFinite(px) || !Double.isFinite(py)
                || Math.abs(px) > SvgLimits.MAX_DERIVED || Math.abs(py) > SvgLimits.MAX_DERIVED) {
            throw outOfRange("Transformed point (" + px + ", " + py + ") exceeds 1e6pt", location);
        }
    }

    private static SvgException outOfRange(String message, String location) {
        return new SvgException(SvgException.Kind.OUT_OF_RANGE, message + " at " + location);
    }
}
