/*
 * Holds the string codes attached to model-validation diagnostics, one constant per rule. The
 * validator in this package passes them to ReportDiagnostic.error, together with a message and a
 * node path. The class holds only constants and cannot be instantiated.
 */
package io.ixlatra.appfuse.report.internal;

/**
 * {@code report.model.*} diagnostic codes.
 */
final class ModelCodes {

    static final String PAGE_SIZE = "report.model.page.size";
    static final String PAGE_MARGINS = "report.model.page.margins";
    /**
     * Used for page-number and page-count fields placed where no page context is allowed. Section
     * page fields get this code wherever they appear in body content.
     */
    static final String PAGE_FIELD = "report.model.inline.page-field-outside-region";
    static final String SECTION_SUMMARY = "report.model.section.summary-invalid";
    /**
     * Despite the name, this code is shared by the nonnegative checks too: line and padding
     * widths, orphans, widows, line height and maximum records per page.
     */
    static final String NOT_POSITIVE = "report.model.value.not-positive";
    static final String NO_COLUMNS = "report.model.table.no-columns";
    static final String COLUMN_WEIGHT = "report.model.table.column-weight";
    static final String MIN_WIDTH = "report.model.table.min-width-exceeds-page";
    static final String ROW_SPAN = "report.model.table.row-span";
    static final String COL_SPAN = "report.model.table.col-span";
    static final String COLUMN_MISMATCH = "report.model.table.column-mismatch";
    static final String GROUP_STRUCTURE = "report.model.table.group-structure";
    static final String RECORD_STRUCTURE = "report.model.table.record-structure";
    static final String CELL_BLOCK = "report.model.table.cell-block-not-allowed";
    static final String KEEP_TOGETHER = "report.model.keep-together.forbidden-child";
    static final String HEADING_LEVEL = "report.model.heading.level";
    static final String ALT_TEXT = "report.model.alt-text.missing";
    static final String FIGURE_CAPTION = "report.model.figure.caption-missing";
    static final String STYLES = "report.model.styles.incomplete";
    static final String DUPLICATE_ID = "report.model.id.duplicate";

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private ModelCodes() {
    }
}
