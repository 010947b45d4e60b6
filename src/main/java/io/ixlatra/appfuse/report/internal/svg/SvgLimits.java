package io.ixlatra.appfuse.report.internal.svg;

/** Size and range limits for SVG figures. */
final class SvgLimits {

    static final int MAX_CHARS = 1_000_000;
    static final int MAX_ELEMENTS = 10_000;
    static final int MAX_DEPTH = 32;
    static final int MAX_PATH_ITEMS = 100_000;
    static final int MAX_TEXT_CHARS = 20_000;
    static final int MAX_DASHES = 32;

    /** The limit for SVG numeric input. */
    static final double MAX_NUMBER = 1e7;

    /** The accepted range of viewBox sizes. */
    static final double MIN_VIEWBOX = 1e-3;
    static final double MAX_VIEWBOX = 1e6;

    /** The user-unit-to-pt scale the viewBox maps to the destination rectangle. */
    static final double MIN_VIEW_SCALE = 1e-6;
    /**
     * The messages in SvgDocument spell out 1e6, 1e4 and [1e-6, 1e6] literally. Changing these
     * limits leaves those messages stale.
     */
    static final double MAX_VIEW_SCALE = 1e6;

    /** The functional range of every transformed coordinate and length, in pt. */
    static final double MAX_DERIVED = 1e6;

    /** The functional range of every transformed font size, in pt. */
    static final double MAX_FONT_SIZE = 1e4;

    private SvgLimits() {
    }
}
