/*
 * Checks a sequence of TableRow values one at a time for a table with a fixed column count,
 * reporting through NodeRules. Callers build one instance per table, call check for each row in
 * order with rising indexes starting at 0, then call finish with the number of rows seen. Two
 * pieces of state carry across calls: remaining records how many more rows each column stays
 * covered by an earlier row span, and open holds the group path currently open. Row spans pass
 * only when allowRowSpan is set and the rows are unsplittable DETAIL rows.
 */
package io.ixlatra.appfuse.report.internal;

import io.ixlatra.appfuse.report.ReportDiagnostic;
import io.ixlatra.appfuse.report.node.Cell;
import io.ixlatra.appfuse.report.node.RowRole;
import io.ixlatra.appfuse.report.node.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Enforces the {@link TableRow} contract: record boundaries, group open/close from
 * {@code groupPath} transitions, row-span admissibility, and column-count totals. Built on
 * {@link NodeRules} so every message and path has one wording.
 */
public final class RowValidator {

    private final NodeRules rules;
    private final boolean allowRowSpan;
    private final int columnCount;
    private final String tablePath;
    private final boolean groupStructure;
    /** Remaining continuation rows per occupied column after the previous row. */
    private final int[] remaining;
    /**
     * Starts with no open groups and is replaced, never mutated, by header and footer rows.
     */
    private List<String> open = List.of();

    /** Rejects row spanning. */
    RowValidator(NodeRules rules, int columnCount, String tablePath, boolean groupStructure) {
        this(rules, columnCount, tablePath, groupStructure, false);
    }

    RowValidator(NodeRules rules, int columnCount, String tablePath, boolean groupStructure,
                 boolean allowRowSpan) {
        this.allowRowSpan = allowRowSpan;
        // All columns start with no carried-over span.
        this.remaining = new int[columnCount];
        this.rules = rules;
        this.columnCount = columnCount;
        this.tablePath = tablePath;
        this.groupStructure = groupStructure;
    }

    /** Streaming validator that reports into {@code sink} and checks group structure. */
    public static RowValidator forStreaming(int columnCount, String tablePath,
                                            List<ReportDiagnostic> sink) {
        // The public factory turns group checking on and leaves row spans disallowed.
        return new RowValidator(new NodeRules(sink, null), columnCount, tablePath, true);
    }

    static RowValidator forStreaming(int columnCount, String tablePath,
                                     List<ReportDiagnostic> sink, boolean allowRowSpan) {
        return new RowValidator(new NodeRules(sink, null), columnCount, tablePath, true, allowRowSpan);
    }

    /** Validates one row at {@code rowIndex}. */
    public void check(TableRow row, long rowIndex) {
        String rowPath = tablePath + "/row/" + rowIndex;
        rules.rowStyle(row.style(), rowPath + "/style");
        // Only the first row is required to start a record, and only when group structure is
        // checked.
        if (groupStructure && rowIndex == 0 && !row.recordStart()) {
            rules.error("report.model.table.record-structure",
                    "The first table row must start a logical record", rowPath);
        }
        // A span still open from earlier rows means a new record would start while cells above
        // still extend down into it.
        if (row.recordStart() && hasOpenSpans()) {
            rules.error("report.model.table.row-span",
                    "Row span must not cross a logical record boundary", rowPath);
        }
        // A row uses spans if earlier rows still cover some column or if any of its own cells
        // spans more than one row.
        boolean usesSpan = hasOpenSpans()
                || row.cells().stream().anyMatch(cell -> cell.rowSpan() > 1);
        // After this error the row still goes through the span-aware placement below, so layout
        // errors are reported as well.
        if (usesSpan && (!allowRowSpan || row.splittable() || row.role() != RowRole.DETAIL)) {
            rules.error("report.model.table.row-span", "Row spans require unsplittable detail rows in record mode", rowPath);
        }
        // For example, with 4 columns, cells spanning 1, 2 and 1 total 4 and pass, while 1 and 2
        // total 3 and are reported.
        if (!usesSpan) {
            long span = 0;
            boolean spanValid = true;
            for (int c = 0; c < row.cells().size(); c++) {
                Cell cell = row.cells().get(c);
                rules.cell(cell, rowPath + "/cell/" + c);
                // Any colSpan below 1 suppresses the total-mismatch error, and negative spans add
                // 0 to the sum.
                spanValid &= cell.colSpan() >= 1;
                span += Math.max(cell.colSpan(), 0);
            }
            if (spanValid && span != columnCount) {
                rules.error("report.model.table.column-mismatch",
                        "Row spans " + span + " columns but the table has " + columnCount, rowPath);
            }
            if (groupStructure) {
                groupStructure(row, rowPath);
            }
            return;
        }
        // Each column is marked occupied if an earlier span still covers it, and its counter drops
        // by one. A cell with rowSpan 3 sets 2, so the next two rows see that column occupied and
        // the fourth sees it free.
        boolean[] occupied = new boolean[columnCount];
        for (int column = 0; column < columnCount; column++) {
            occupied[column] = remaining[column] > 0;
            remaining[column] = Math.max(0, remaining[column] - 1);
        }
        int column = 0;
        for (int index = 0; index < row.cells().size(); index++) {
            Cell cell = row.cells().get(index);
            rules.cell(cell, rowPath + "/cell/" + index);
            // Cells are placed left to right, and each starts at the first column not already
            // covered by an earlier span.
            while (column < columnCount && occupied[column]) {
                column++;
            }
            // The end is computed in long so a huge colSpan cannot overflow the int addition.
            long end = (long) column + cell.colSpan();
            // An invalid cell is skipped without advancing the column, so the next cell tries the
            // same position.
            if (cell.colSpan() < 1 || end > columnCount) {
                rules.error("report.model.table.column-mismatch", "Cell exceeds the available columns", rowPath);
                continue;
            }
            for (int spanned = column; spanned < end; spanned++) {
                // Only the start column skips occupied cells, so a wide cell can still run into a
                // covered column further right.
                if (occupied[spanned]) {
                    rules.error("report.model.table.row-span", "Cell overlaps an occupied row span", rowPath);
                }
                occupied[spanned] = true;
                // rowSpan is capped at 256, and a rowSpan of 1 or less leaves the counter at 0.
                remaining[spanned] = Math.max(0, Math.min(256, cell.rowSpan()) - 1);
            }
            column = (int) end;
        }
        // At most one unfilled-column error is reported per row.
        for (boolean value : occupied) {
            if (!value) {
                rules.error("report.model.table.column-mismatch", "Row does not fill all available columns", rowPath);
                break;
            }
        }
        if (groupStructure) {
            groupStructure(row, rowPath);
        }
    }

    private boolean hasOpenSpans() {
        for (int remainder : remaining) {
            if (remainder > 0) {
                return true;
            }
        }
        return false;
    }

    public void finish(long records) {
        // The path uses records as the index just past the last row, where the unfinished span
        // would have continued.
        if (hasOpenSpans()) {
            rules.error("report.model.table.row-span", "Row span exceeds the end of the row source",
                    tablePath + "/row/" + records);
        }
    }

    private void structureError(RowRole role, List<String> path, String rowPath) {
        rules.error("report.model.table.group-structure",
                role + " row with group path " + path + " does not match the open groups " + open,
                rowPath);
    }

    /**
     * Checks group open/close structure. The tracked open groups persist across {@code check}
     * calls, so streaming validation carries the state forward row by row.
     */
    private void groupStructure(TableRow row, String rowPath) {
        List<String> path = row.groupPath();
        // Roles other than the four below are not checked for group structure.
        switch (row.role()) {
            case GROUP_HEADER -> {
                // A header may go at most one level deeper than the open path, and its parent
                // levels must equal the open path's prefix. With [A, B] open, [A, X] opens [A, X]
                // and [C] opens [C].
                if (path.isEmpty() || path.size() - 1 > open.size()
                        || !prefixMatches(path, path.size() - 1)) {
                    structureError(row.role(), path, rowPath);
                    // On a mismatch, open is left as it was.
                    return;
                }
                open = path;
            }
            case DETAIL -> {
                // Detail rows must sit exactly inside the open group path.
                if (!path.equals(open)) {
                    structureError(row.role(), path, rowPath);
                }
            }
            case GROUP_FOOTER -> {
                // A footer must name a prefix of the open path, and it closes that level and
                // everything below it. With [A, B] open, a footer [A] leaves nothing open.
                if (path.isEmpty() || path.size() > open.size() || !prefixMatches(path, path.size())) {
                    structureError(row.role(), path, rowPath);
                    return;
                }
                open = List.copyOf(path.subList(0, path.size() - 1));
            }
            case TOTAL -> {
                // Totals are valid only with an empty group path, and they do not change the open
                // groups.
                if (!path.isEmpty()) {
                    structureError(row.role(), path, rowPath);
                }
            }
            default -> {
            }
        }
    }

    private boolean prefixMatches(List<String> path, int prefixLength) {
        // The size guard stops subList from throwing when open is shorter than the prefix. Callers
        // make sure the path itself is long enough.
        return open.size() >= prefixLength
                && open.subList(0, prefixLength).equals(path.subList(0, prefixLength));
    }

    /** Returns a copy of the currently open group path. */
    public List<String> openGroups() {
        return new ArrayList<>(open);
    }
}
