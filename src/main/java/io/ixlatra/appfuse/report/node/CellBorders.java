package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

/**
 * Per-edge borders of one cell. A {@code null} edge keeps the less specific value when overlaid.
 */
public record CellBorders(LineStyle top, LineStyle right, LineStyle bottom, LineStyle left) {

    /**
     * A zero-width rule. Unlike a null edge, it overrides whatever the cascade would otherwise
     * supply.
     */
    private static final LineStyle NONE = new LineStyle(Length.ofPoint(0), ReportColor.rgb(0));
    private static final CellBorders INHERIT = new CellBorders(null, null, null, null);

    /**
     * A set where every edge stays {@code null}; unlike {@link #none()}, it overrides nothing when overlaid.
     *
     * @return an all-{@code null} edge set
     */
    public static CellBorders inherit() {
        return INHERIT;
    }

    /**
     * @param line the rule for all four edges, non-{@code null}
     * @return the same rule on every edge
     */
    public static CellBorders all(LineStyle line) {
        // One LineStyle instance is placed on all four edges.
        return new CellBorders(line, line, line, line);
    }

    /**
     * Zero-width rules on every edge.
     *
     * @return a zero-width black rule on every edge
     */
    public static CellBorders none() {
        // Use none() to suppress inherited borders and inherit() to keep them.
        return all(NONE);
    }

    /**
     * @param line the top rule
     * @return a copy with that top rule
     */
    public CellBorders withTop(LineStyle line) {
        return new CellBorders(line, right, bottom, left);
    }

    /**
     * @param line the right rule
     * @return a copy with that right rule
     */
    public CellBorders withRight(LineStyle line) {
        return new CellBorders(top, line, bottom, left);
    }

    /**
     * @param line the bottom rule
     * @return a copy with that bottom rule
     */
    public CellBorders withBottom(LineStyle line) {
        return new CellBorders(top, right, line, left);
    }

    /**
     * @param line the left rule
     * @return a copy with that left rule
     */
    public CellBorders withLeft(LineStyle line) {
        return new CellBorders(top, right, bottom, line);
    }

    /**
     * Field-wise resolution used by the cascade.
     *
     * @param override the more specific edge set; a {@code null} element keeps this set's rule
     * @return a new edge set where the more specific values win and untouched edges stay
     */
    public CellBorders overlay(CellBorders override) {
        // A null override leaves every edge as it is, the same as overlaying inherit().
        if (override == null) {
            return this;
        }
        return new CellBorders(
                override.top != null ? override.top : top,
                override.right != null ? override.right : right,
                override.bottom != null ? override.bottom : bottom,
                override.left != null ? override.left : left);
    }
}
