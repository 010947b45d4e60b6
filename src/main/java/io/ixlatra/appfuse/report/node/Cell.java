package io.ixlatra.appfuse.report.node;

import java.util.List;
import java.util.Objects;

/**
 * One table cell. {@code rowSpan} is how many consecutive rows the cell covers, counting its own
 * (1 by default).
 */
public record Cell(List<Block> blocks, Align align, VerticalAlign verticalAlign, int colSpan,
                   CellBorders borders, int rowSpan) {

    /**
     * No per-cell borders and a row span of 1. Column span is whatever the caller passes.
     */
    public Cell(List<Block> blocks, Align align, VerticalAlign verticalAlign, int colSpan) {
        this(blocks, align, verticalAlign, colSpan, null, 1);
    }

    /**
     * Copies {@code blocks} so later changes to the caller's list do not reach the cell.
     */
    public Cell {
        // List.copyOf also rejects null elements and returns an unmodifiable list.
        blocks = List.copyOf(Objects.requireNonNull(blocks, "blocks"));
    }

    /**
     * @param text the cell text, non-{@code null}
     * @return a single-paragraph cell using every table default
     */
    public static Cell of(String text) {
        // Null alignments mean the table's defaults apply to this cell.
        return new Cell(List.of(Paragraph.of(text)), null, null, 1);
    }

    /**
     * @param inlines the cell's inline runs
     * @return a single-paragraph cell wrapping {@code inlines}
     */
    public static Cell of(Inline... inlines) {
        return new Cell(List.of(Paragraph.of(inlines)), null, null, 1);
    }

    /**
     * @param colSpan columns the cell occupies
     * @return a copy covering {@code colSpan} columns
     */
    public Cell withColSpan(int colSpan) {
        return new Cell(blocks, align, verticalAlign, colSpan, borders, rowSpan);
    }

    /**
     * @param align the horizontal alignment, or {@code null} to inherit the table's
     * @return a copy with that alignment
     */
    public Cell withAlign(Align align) {
        return new Cell(blocks, align, verticalAlign, colSpan, borders, rowSpan);
    }

    /**
     * @param verticalAlign the vertical alignment, or {@code null} to inherit the table's
     * @return a copy with that alignment
     */
    public Cell withVerticalAlign(VerticalAlign verticalAlign) {
        return new Cell(blocks, align, verticalAlign, colSpan, borders, rowSpan);
    }

    /**
     * @param rowSpan rows the cell occupies including the current one
     * @return a copy covering {@code rowSpan} rows
     */
    public Cell withRowSpan(int rowSpan) {
        return new Cell(blocks, align, verticalAlign, colSpan, borders, rowSpan);
    }

    /**
     * @param borders the per-edge borders of the cell
     * @return a copy with {@code borders}
     */
    public Cell withBorders(CellBorders borders) {
        return new Cell(blocks, align, verticalAlign, colSpan, borders, rowSpan);
    }
}
