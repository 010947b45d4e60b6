package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.node.ImageData;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.ReportColor;

/** One positioned drawing primitive. */
public sealed interface Box
        permits Box.TextBox, Box.RectBox, Box.RuleBox, Box.BorderBox, Box.FigureBox, Box.ImageBox {
    /**
     * y is the text baseline, not the top of the glyphs.
     */
    record TextBox(
            double x,
            double baseline,
            TextMeasurer.FontHandle font,
            double size,
            ReportColor color,
            boolean oblique,
            String text)
            implements Box {}

    /**
     * Carries both a fill and a stroke, so one box can paint an area and its outline.
     */
    record RectBox(
            double x, double y, double width, double height, ReportColor fill, LineStyle stroke)
            implements Box {}

    /**
     * A horizontal line at y, running from x1 to x2.
     */
    record RuleBox(double x1, double x2, double y, LineStyle style) implements Box {}

    /** A rectangular outline drawn without filling the interior. */
    record BorderBox(double x1, double y1, double x2, double y2, LineStyle style) implements Box {}

    /** A flat vector scene placed inside the declared figure content box. */
    record FigureBox(double x, double y, double width, double height, FigureScene scene) implements Box {}

    /** Embedded image pixels placed inside the declared image box. */
    record ImageBox(double x, double y, double width, double height, ImageData data) implements Box {}
}
