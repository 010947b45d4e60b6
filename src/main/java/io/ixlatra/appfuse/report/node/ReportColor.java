/*
 * Wraps a packed RGB integer that is range-checked on construction, with black and white constants
 * and a static factory.
 */
package io.ixlatra.appfuse.report.node;

/** 24-bit RGB color. */
public record ReportColor(int rgb) {
    public static final ReportColor BLACK = new ReportColor(0x000000);
    public static final ReportColor WHITE = new ReportColor(0xFFFFFF);

    public ReportColor {
        // Any value outside the low 24 bits is refused, for example 0x1000000, or -1, which the
        // message shows as ffffffff.
        if (rgb < 0 || rgb > 0xFFFFFF) {
            throw new IllegalArgumentException("RGB value must be within 0x000000..0xFFFFFF: " + Integer.toHexString(rgb));
        }
    }

    /** Creates an `RGB` color such as `ReportColor.rgb(0x1A2B3C)`. */
    public static ReportColor rgb(int rgb) {
        return new ReportColor(rgb);
    }
}
