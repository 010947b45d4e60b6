/*
 * Gives one table cell its own text, vertical alignment and width on top of the Body behaviour it
 * inherits from the cell. Text setters go through the cell's first paragraph, creating one when
 * the cell has none, so a cell always ends up with at least one paragraph.
 */
package io.ixlatra.appfuse.document;

import io.ixlatra.appfuse.measure.Length;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * Handle for a table cell.
 */
public class TableCell extends Body {
    private final XWPFTableCell cell;

    TableCell(XWPFTableCell cell) {
        super(cell);
        this.cell = cell;
    }

    public void setText(String text) {
        firstParagraph().setText(text);
    }

    public void setText(String text, String styleName) {
        firstParagraph().setText(text, styleName);
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        // The switch covers all three enum values, so each alignment maps to exactly one POI
        // value.
        cell.setVerticalAlignment(switch (verticalAlignment) {
            case TOP -> XWPFTableCell.XWPFVertAlign.TOP;
            case CENTER -> XWPFTableCell.XWPFVertAlign.CENTER;
            case BOTTOM -> XWPFTableCell.XWPFVertAlign.BOTTOM;
        });
    }

    public void setWidth(Length width) {

        // Existing cell properties and width element are reused so repeated calls replace the
        // width instead of adding elements.
        CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                ? cell.getCTTc().getTcPr()
                : cell.getCTTc().addNewTcPr();

        CTTblWidth w = tcPr.isSetTcW()
                ? tcPr.getTcW()
                : tcPr.addNewTcW();

        // DXA widths are whole twips, twentieths of a point, so the converted value is rounded.
        w.setType(STTblWidth.DXA); // twips
        w.setW(BigInteger.valueOf(Math.round(width.toTwip())));
    }

    /**
     * A new Paragraph handle is built on each call; it wraps the same underlying paragraph every
     * time.
     */
    private Paragraph firstParagraph() {
        XWPFParagraph p = cell.getParagraphs().isEmpty()
                ? cell.addParagraph()
                : cell.getParagraphs().get(0);
        return new Paragraph(p);
    }
}
