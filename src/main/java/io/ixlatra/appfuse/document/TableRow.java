/*
 * Wraps one table row, handing out fresh TableCell handles over its POI cells and setting the row
 * height in twips.
 */
package io.ixlatra.appfuse.document;

import io.ixlatra.appfuse.measure.Length;

import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class TableRow {
    private final XWPFTableRow row;

    TableRow(XWPFTableRow row) {
        this.row = row;
    }

    public List<TableCell> cells() {
        return row.getTableCells().stream().map(TableCell::new).toList();
    }

    public TableCell cell(int col) {
        return new TableCell(row.getCell(col));
    }

    public TableCell appendCell() {
        return new TableCell(row.addNewTableCell());
    }

    public void setHeight(Length height) {
        // The twip value is rounded to an int, so fractional twips are lost.
        row.setHeight((int) Math.round(height.toTwip())); // twips
    }

    XWPFTableRow poi() {
        return row;
    }
}
