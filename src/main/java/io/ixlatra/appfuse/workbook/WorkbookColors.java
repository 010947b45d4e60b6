package io.ixlatra.appfuse.workbook;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * POI 颜色转换工具。
 */
final class WorkbookColors {
    private WorkbookColors() {
    }

    /**
     * 将 AWT RGB 颜色转换为 XSSF 颜色对象。
     *
     * @param color RGB 颜色
     * @return XSSF 颜色
     */
    static XSSFColor toXSSFColor(Color color) {
        // XSSF stores the exact RGB value, so no palette lookup is needed.
        return new XSSFColor(color, new DefaultIndexedColorMap());
    }

    /**
     * 将 AWT RGB 颜色转换为 HSSF 内置调色板索引。
     *
     * @param color    RGB 颜色
     * @param workbook 当前工作簿
     * @return HSSF 调色板索引
     */
    static short toIndexedColor(Color color, Workbook workbook) {
        // Only valid for XLS workbooks; any other workbook fails this cast with
        // ClassCastException.
        HSSFPalette palette = ((HSSFWorkbook) workbook.poi()).getCustomPalette();
        HSSFColor similar = palette.findSimilarColor(color.getRed(), color.getGreen(), color.getBlue());
        // When the palette offers no similar color, the font or fill falls back to the automatic
        // color.
        return similar == null ? IndexedColors.AUTOMATIC.getIndex() : similar.getIndex();
    }

    /**
     * 为指定字体写入 RGB 颜色。
     *
     * @param font     目标字体
     * @param color    RGB 颜色
     * @param workbook 当前工作簿
     */
    static void applyFontColor(Font font, Color color, Workbook workbook) {
        // XSSF fonts keep the exact RGB. Every other font gets the closest HSSF palette entry.
        if (font instanceof XSSFFont xssfFont) {
            xssfFont.setColor(toXSSFColor(color));
        } else {
            font.setColor(toIndexedColor(color, workbook));
        }
    }

    /**
     * 将源字体颜色复制到目标字体。
     *
     * @param source   源字体
     * @param target   目标字体
     * @param workbook 当前工作簿
     */
    static void copyFontColor(Font source, Font target, Workbook workbook) {
        // Between two XSSF fonts the full color object is copied. A source with no XSSF color
        // leaves the target unchanged.
        if (source instanceof XSSFFont xssfSource && target instanceof XSSFFont xssfTarget) {
            XSSFColor color = xssfSource.getXSSFColor();
            if (color != null) {
                xssfTarget.setColor(color);
            }
            return;
        }

        // Mixed or HSSF fonts can only share the indexed color value.
        target.setColor(source.getColor());
    }
}
