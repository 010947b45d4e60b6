package io.ixlatra.appfuse.document;

import io.ixlatra.appfuse.measure.Length;

import java.util.List;

import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

/**
 * Handle for a table within a word-processing document.
 */
public class Table {
    private final XWPFTable table;

    Table(XWPFTable table) {
        this.table = table;
    }

    public int rowCount() {
        return table.getNumberOfRows();
    }

    public List<TableRow> rows() {
        // Each call wraps fresh handles in an unmodifiable list; edits through a handle write to
        // the shared table.
        return table.getRows().stream().map(TableRow::new).toList();
    }

    public TableRow row(int i) {
        return new TableRow(table.getRow(i));
    }

    public TableCell cell(int row, int col) {
        return new TableCell(table.getRow(row).getCell(col));
    }

    public TableRow appendRow() {
        return new TableRow(table.createRow());
    }

    public TableRow duplicateRow(int i) {
        XWPFTableRow source = table.getRow(i);
        // Deep-copies the row XML, cells and content included, directly below the source; rows
        // after it shift down one index. addRow takes a row only by copying its XML, which would
        // leave the returned handle detached, so the copy is built in place and the extra element
        // addRow inserts is removed again.
        CTRow inserted = table.getCTTbl().insertNewTr(i + 1);
        inserted.set(source.getCtRow());
        XWPFTableRow copy = new XWPFTableRow(inserted, table);
        table.addRow(copy, i + 1);
        table.getCTTbl().removeTr(i + 1);
        return new TableRow(copy);
    }

    public void removeRow(int i) {
        // Later rows shift up one index, so remove several rows from the highest index down.
        table.removeRow(i);
    }

    // Vertical merge: cells in column col between [fromRow..toRow]
    public void mergeCellsVertically(int col, int fromRow, int toRow) {
        for (int r = fromRow; r <= toRow; r++) {
            XWPFTableCell cell = table.getRow(r).getCell(col);
            CTTcPr tcPr = tcPr(cell);
            // The first cell starts the merge and the rest continue it; Word shows the merged area
            // using the first cell's content.
            tcPr.addNewVMerge().setVal(r == fromRow ? STMerge.RESTART : STMerge.CONTINUE);
        }
    }

    // Horizontal merge: cells in row r between [fromCol..toCol]
    public void mergeCellsHorizontally(int row, int fromCol, int toCol) {
        for (int c = fromCol; c <= toCol; c++) {
            XWPFTableCell cell = table.getRow(row).getCell(c);
            CTTcPr tcPr = tcPr(cell);
            tcPr.addNewHMerge().setVal(c == fromCol ? STMerge.RESTART : STMerge.CONTINUE);
        }
    }

    /**
     * Each row is merged across first, then only the leading column is merged down, since it is
     * the cell that carries each row's horizontal merge.
     */
    public void mergeRegion(int fromRow, int fromCol, int toRow, int toCol) {
        for (int r = fromRow; r <= toRow; r++) {
            mergeCellsHorizontally(r, fromCol, toCol);
        }
        mergeCellsVertically(fromCol, fromRow, toRow);
    }

    // Width set (Word requires twips; DXA = 1/20 pt)
    public void setWidth(Length width) {
        table.setWidthType(TableWidthType.DXA);
        // Rounded to whole twips, e.g. 1 inch = 72 pt = 1440 twips.
        table.setWidth((int) Math.round(width.toTwip()));
    }

    public void setWidthPercent(int pct) {
        table.setWidthType(TableWidthType.PCT);
        // "40%" is saved in fiftieths of a percent, 2000, and keeps the PCT type (setWidth(int)
        // would set DXA).
        table.setWidth(pct + "%");
    }

    public void setFullWidth() {
        setWidthPercent(100);
    }

    public void setColumnWidth(int col, Length width) {
        // applies to each row's cell (simple approach)
        for (XWPFTableRow r : table.getRows()) {
            // Rows with fewer cells than col are skipped rather than failing.
            if (col < r.getTableCells().size()) {
                new TableCell(r.getCell(col)).setWidth(width);
            }
        }
    }

    XWPFTable poi() {
        return table;
    }

    private CTTcPr tcPr(XWPFTableCell cell) {
        // Returns the cell's existing properties when present, so merge markers sit beside its
        // width and alignment.
        return cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
    }
}
