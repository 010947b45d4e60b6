/*
 * Wraps a POI cell style together with its own font and the owning workbook, and exposes chainable
 * setters that each return this. Alignment and fill setters change the style directly. Font
 * setters change the bound font, which the constructor attached to the style, so they show in
 * every cell using that style.
 */
package io.ixlatra.appfuse.workbook;

import java.awt.Color;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 单元格样式：对齐、背景色与字体。
 * <p>
 * 由 {@link Workbook#createCellStyle()} 创建，每个样式带有自己的字体；
 * 通过 {@link Cell#setCellStyle(CellStyle)} 应用到单元格。
 */
public class CellStyle {
    private final org.apache.poi.ss.usermodel.CellStyle style;
    private final Font font;
    private final Workbook workbook;

    CellStyle(org.apache.poi.ss.usermodel.CellStyle style, Font font, Workbook workbook) {
        this.style = style;
        this.font = font;
        this.workbook = workbook;
        // Binding the font here is what lets later font setters take effect without reapplying the
        // font.
        style.setFont(font);
    }

    public CellStyle setVerticalAlignment(VerticalAlignment alignment) {
        style.setVerticalAlignment(switch (alignment) {
            case TOP -> org.apache.poi.ss.usermodel.VerticalAlignment.TOP;
            case BOTTOM -> org.apache.poi.ss.usermodel.VerticalAlignment.BOTTOM;
            // MIDDLE has no POI name of its own and maps to CENTER.
            case MIDDLE -> org.apache.poi.ss.usermodel.VerticalAlignment.CENTER;
            case JUSTIFY -> org.apache.poi.ss.usermodel.VerticalAlignment.JUSTIFY;
            case DISTRIBUTED -> org.apache.poi.ss.usermodel.VerticalAlignment.DISTRIBUTED;
        });
        return this;
    }

    /**
     * 设置纯色背景；XLS 使用调色板中最接近的颜色。
     */
    public CellStyle setBackgroundColor(Color color) {
        // An XSSF style can take the exact RGB color; other styles only take a palette index,
        // found through the workbook.
        if (style instanceof XSSFCellStyle xssfStyle) {
            xssfStyle.setFillForegroundColor(WorkbookColors.toXSSFColor(color));
        } else {
            style.setFillForegroundColor(WorkbookColors.toIndexedColor(color, workbook));
        }
        // The fill color only appears with a fill pattern, so solid fill is set every time.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return this;
    }

    public CellStyle setFontColor(Color color) {
        WorkbookColors.applyFontColor(font, color, workbook);
        return this;
    }

    public CellStyle setBold(boolean bold) {
        font.setBold(bold);
        return this;
    }

    public CellStyle setItalic(boolean italic) {
        font.setItalic(italic);
        return this;
    }

    public CellStyle setFontName(String name) {
        font.setFontName(name);
        return this;
    }

    public CellStyle setFontSize(int points) {
        font.setFontHeightInPoints((short) points);
        return this;
    }

    org.apache.poi.ss.usermodel.CellStyle poi() {
        return style;
    }
}
