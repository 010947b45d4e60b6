package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

/**
 * Visible box treatment: rule, background and inset. {@code null} components inherit from the nearer
 * style in the cascade.
 */
public record BoxStyle(LineStyle border, ReportColor fill, Length padding) {

    /**
     * Shared instance; the record is immutable, so one copy serves every caller.
     */
    private static final BoxStyle INHERIT = new BoxStyle(null, null, null);

    /**
     * A style that overrides nothing when overlaid.
     *
     * @return an all-{@code null} style
     */
    public static BoxStyle inherit() {
        return INHERIT;
    }

    /**
     * @param border the rule around the box
     * @return a copy with the border replaced
     */
    public BoxStyle withBorder(LineStyle border) {
        return new BoxStyle(border, fill, padding);
    }

    /**
     * @param fill the background colour
     * @return a copy with the fill replaced
     */
    public BoxStyle withFill(ReportColor fill) {
        return new BoxStyle(border, fill, padding);
    }

    /**
     * @param padding the inset length
     * @return a copy with the padding replaced
     */
    public BoxStyle withPadding(Length padding) {
        return new BoxStyle(border, fill, padding);
    }

    /**
     * Field-wise resolution used by the style cascade.
     *
     * @param override the more specific style; a {@code null} component keeps this style's value
     * @return this style when {@code override} is {@code null}, otherwise the merged style
     */
    public BoxStyle overlay(BoxStyle override) {
        // Overlaying null or inherit() yields a style equal to this one. A non-null component
        // always wins, so a component cannot be reset to null through an overlay.
        if (override == null) {
            return this;
        }
        return new BoxStyle(
                override.border != null ? override.border : border,
                override.fill != null ? override.fill : fill,
                override.padding != null ? override.padding : padding);
    }
}
