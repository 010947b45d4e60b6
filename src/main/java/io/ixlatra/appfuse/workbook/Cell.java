package io.ixlatra.appfuse.workbook;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.CellPropertyType;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellUtil;

/**
 * 单元格：读写值与样式。
 * <p>
 * 读取时 POI 类型映射为 String / Double / Date / Boolean / null，公式返回其缓存结果；
 * 写入时接受 null、数字、布尔、日期与文本。
 */
public class Cell {
    private final org.apache.poi.ss.usermodel.Cell cell;
    private final Row row;

    Cell(org.apache.poi.ss.usermodel.Cell cell, Row row) {
        this.cell = cell;
        this.row = row;
    }

    public Object getValue() {
        CellType type = cell.getCellType();
        // A formula cell is read through the type of its cached result.
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        return switch (type) {
            case STRING -> cell.getRichStringCellValue().getString();
            case NUMERIC -> DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
            case BOOLEAN -> cell.getBooleanCellValue();
            default -> null;
        };
    }

    public void setValue(Object value) {
        switch (value) {
            case null -> cell.setBlank();
            case Number number -> cell.setCellValue(number.doubleValue());
            case Boolean bool -> cell.setCellValue(bool);
            case Date date -> setDate(date);
            case Calendar calendar -> setDate(calendar.getTime());
            case LocalDateTime dateTime -> {
                cell.setCellValue(dateTime);
                applyDateFormat("yyyy-mm-dd hh:mm:ss");
            }
            case LocalDate date -> {
                cell.setCellValue(date);
                applyDateFormat("yyyy-mm-dd");
            }
            case RichTextString text -> cell.setCellValue(text);
            default -> cell.setCellValue(value.toString());
        }
    }

    /**
     * 以 HTML 片段（b、i、u、s、sup、sub 与 style 中的 color）写入富文本。
     *
     * @param html HTML 片段
     */
    public void setHtml(String html) {
        Workbook workbook = row.worksheet().workbook();
        int baseFontIndex = cell.getCellStyle().getFontIndex();
        cell.setCellValue(RichTextRenderer.render(workbook, baseFontIndex, html));
    }

    public void setCellStyle(CellStyle style) {
        cell.setCellStyle(style.poi());
    }

    private void setDate(Date date) {
        cell.setCellValue(date);
        applyDateFormat("yyyy-mm-dd hh:mm:ss");
    }

    /**
     * A date needs a date format, or it reads back as a plain number. A style that already has a
     * date format is kept; otherwise CellUtil reuses the workbook's style that differs from the
     * cell's only in that format, and creates it once.
     */
    private void applyDateFormat(String pattern) {
        if (DateUtil.isCellDateFormatted(cell)) {
            return;
        }
        org.apache.poi.ss.usermodel.Workbook poi = row.worksheet().workbook().poi();
        CellUtil.setCellStyleProperty(cell, CellPropertyType.DATA_FORMAT,
                poi.getCreationHelper().createDataFormat().getFormat(pattern));
    }
}
