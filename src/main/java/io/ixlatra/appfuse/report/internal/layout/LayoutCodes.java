/*
 * Each constant is the code string attached to a ReportDiagnostic; several layout classes pass
 * these to LayoutDiagnostics warn and fail, and some pass the same text as a literal.
 */
package io.ixlatra.appfuse.report.internal.layout;

/** The layout diagnostic code vocabulary. */
public final class LayoutCodes {
    public static final String UNKNOWN_FAMILY = "report.font.unknown-family";
    public static final String FACE_SUBSTITUTED = "report.font.face-substituted";
    public static final String MISSING_GLYPH = "report.font.missing-glyph";
    public static final String FORCED_BREAK = "report.layout.forced-break";
    public static final String KEEP_WITH_NEXT_BROKEN = "report.layout.keep-with-next-broken";
    public static final String WIDOW_ORPHAN_BROKEN = "report.layout.widow-orphan-broken";
    public static final String KEEP_TOGETHER_TOO_TALL = "report.layout.keep-together-too-tall";
    public static final String REGION_TRUNCATED = "report.layout.region-truncated";
    /**
     * Raised as a warning when fit() shrinks a graphic to the available height.
     */
    public static final String FIGURE_SCALED = "report.layout.figure-scaled";
    public static final String ROW_TRUNCATED = "report.layout.row-truncated";
    public static final String RECORD_TOO_LARGE = "report.layout.record-too-large";
    /**
     * Also written as a literal where lines or captions cannot fit.
     */
    public static final String NO_SPACE = "report.layout.no-space";
    public static final String SECTION_SUMMARY_CONFLICT = "report.layout.section.summary-conflict";
    public static final String SECTION_SUMMARY_EMPTY = "report.layout.section.summary-empty";
    public static final String SECTION_SUMMARY_OUTSIDE = "report.layout.section.summary-outside-section";
    public static final String HEADER_TOO_TALL = "report.layout.header-too-tall";
    public static final String PAGE_REGIONS_TOO_TALL = "report.layout.page-regions-too-tall";
    public static final String NO_PROGRESS = "report.layout.no-progress";
    /**
     * Used when ImageInspector rejects image data.
     */
    public static final String IMAGE_UNSUPPORTED = "report.image.unsupported";
    public static final String CLEANUP_FAILED = "report.resource.cleanup-failed";

    private LayoutCodes() {
    }
}
