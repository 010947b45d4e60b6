/*
 * Exercises the workbook wrapper end to end: each test builds a workbook through the wrapper or
 * directly with Apache POI, turns it into bytes, reopens it and checks what comes back. Writes go
 * through Worksheet, Row and Cell or through WorkbookWriter, and reads go through Row.getValue or
 * WorkbookReader. Tests that look records up by column name call readHeaders before reading rows.
 * The styling test reads the output with raw POI, so it checks what the wrapper actually stored.
 */
package io.ixlatra.appfuse.workbook;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class WorkbookJobsTest {

    /**
     * Field order here (name, age) differs from the header order (age, name), so finding Bob under
     * the name header shows that a bean's values are placed by header name, not by field position.
     */
    @Data
    public static class Person {
        private String name;
        private Integer age;
    }

    /**
     * Writes the workbook and then closes it, so callers pass in a workbook they have finished
     * building.
     */
    private static byte[] bytes(Workbook workbook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        workbook.close();
        return out.toByteArray();
    }

    /**
     * Runs once per WorkbookFormat constant; Workbook.open gets only a stream, so the matching
     * format() shows it detects the format from the bytes.
     */
    @ParameterizedTest
    @EnumSource(WorkbookFormat.class)
    void valuesOfEachTypeSurviveWriteAndReopen(WorkbookFormat format) throws Exception {
        // A fixed instant keeps the date comparison exact.
        Date when = new Date(1_700_000_000_000L);
        Workbook workbook = Workbook.create(format);
        Worksheet sheet = workbook.createSheet("data");
        Row row = sheet.createRow();
        row.createCell().setValue("text");
        row.createCell().setValue(42);
        row.createCell().setValue(true);
        row.createCell().setValue(when);
        row.createCell().setValue(null);
        // Reaching the workbook through the row and sheet also checks those parent links.
        row.worksheet().workbook().autoSizeColumns();

        try (Workbook reopened = Workbook.open(new ByteArrayInputStream(bytes(workbook)))) {
            assertThat(reopened.format()).isEqualTo(format);
            Row back = reopened.getSheetAt(0).getRow(0);
            assertThat(back.getValue(0)).isEqualTo("text");
            // Numbers read back as Double, so the int 42 becomes 42.0.
            assertThat(back.getValue(1)).isEqualTo(42.0);
            assertThat(back.getValue(2)).isEqualTo(true);
            assertThat(back.getValue(3)).isEqualTo(when);
            // The null written to the fifth cell reads back as null, and a sheet index that was
            // never created gives null instead of throwing.
            assertThat(back.getValue(4)).isNull();
            assertThat(reopened.getSheetAt(1)).isNull();
        }
    }

    @Test
    void formulaCellsReadTheirCachedValue() throws Exception {
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Row row = poi.createSheet().createRow(0);
            row.createCell(0).setCellValue(2);
            row.createCell(1).setCellFormula("A1*21");
            // Evaluating before writing stores each formula's cached result in the file; the
            // wrapper returns that cached 42.0 (2 × 21), not the formula.
            poi.getCreationHelper().createFormulaEvaluator().evaluateAll();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            poi.write(out);
            try (Workbook workbook = Workbook.open(new ByteArrayInputStream(out.toByteArray()))) {
                assertThat(workbook.getSheetAt(0).getRow(0).getValue(1)).isEqualTo(42.0);
            }
        }
    }

    @Test
    void recordsAreWrittenAndReadByHeader() throws Exception {
        Workbook workbook = Workbook.create();
        Worksheet sheet = workbook.createSheet("people");
        WorkbookWriter writer = new WorkbookWriter(sheet);
        writer.writeHeaders("age", "name");
        // The list follows header order, so 30 lands under age and Ann under name.
        writer.write(List.of(30, "Ann"));
        Person bob = new Person();
        bob.setName("Bob");
        bob.setAge(41);
        writer.write(bob);

        try (Workbook reopened = Workbook.open(new ByteArrayInputStream(bytes(workbook)))) {
            WorkbookReader reader = new WorkbookReader(reopened.getSheet("people"));
            assertThat(reader.readHeaders()).containsExactly("age", "name");
            WorkbookRecord first = reader.read();
            assertThat(first.getValue("name")).isEqualTo("Ann");
            // Typed access converts the stored 30.0 to the Integer 30, while getAsString shows the
            // stored double as 30.0.
            assertThat(first.getValue(0, Integer.class)).isEqualTo(30);
            assertThat(first.getAsString(0)).isEqualTo("30.0");
            // readAll returns only the rows not yet read (here just Bob) and leaves the reader at
            // the end, so the next read gives null.
            List<WorkbookRecord> rest = reader.readAll();
            assertThat(rest).singleElement().satisfies(r -> assertThat(r.getValue("name")).isEqualTo("Bob"));
            assertThat(reader.read()).isNull();

            // A new reader over the same sheet starts again at the first data row, so stream sees
            // both records.
            WorkbookReader again = new WorkbookReader(reopened.getSheet("people"));
            again.readHeaders();
            assertThat(again.stream().map(r -> r.getValue("name")).toList()).containsExactly("Ann", "Bob");
        }
    }

    @Test
    void thousandsOfDateRowsFitAnXlsWorkbook() throws Exception {
        // 5000 date rows are more than the roughly 4,000 cell styles an .xls file can hold, so
        // this passes only if the writer does not create a new style for each date cell.
        Workbook workbook = Workbook.create(WorkbookFormat.XLS);
        WorkbookWriter writer = new WorkbookWriter(workbook.createSheet("days"));
        LocalDate start = LocalDate.of(2020, 1, 1);
        for (int i = 0; i < 5000; i++) {
            // No headers are written, so the columns are read back by index.
            writer.write(List.of(i, start.plusDays(i)));
        }

        try (Workbook reopened = Workbook.open(new ByteArrayInputStream(bytes(workbook)))) {
            WorkbookRecord last = new WorkbookReader(reopened.getSheet("days")).readAll().getLast();
            // The last of the 5000 rows holds start plus 4999 days; the date comes back as a
            // LocalDateTime whose date part must match.
            assertThat(last.getAsLocalDateTime(1).toLocalDate()).isEqualTo(start.plusDays(4999));
        }
    }

    @Test
    void aTableRightOfColumnAIsReadByName() throws Exception {
        // Built with raw POI so the table can start at the third row in column B, leaving the
        // first two rows and column A empty.
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = poi.createSheet();
            org.apache.poi.ss.usermodel.Row header = sheet.createRow(2);
            header.createCell(1).setCellValue("name");
            header.createCell(2).setCellValue("age");
            org.apache.poi.ss.usermodel.Row data = sheet.createRow(3);
            data.createCell(1).setCellValue("Ann");
            data.createCell(2).setCellValue(30);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            poi.write(out);
            try (Workbook workbook = Workbook.open(new ByteArrayInputStream(out.toByteArray()))) {
                WorkbookReader reader = new WorkbookReader(workbook.getSheetAt(0));
                // readHeaders has to find the header row below the empty rows and map name and age
                // to columns B and C, not to positions 0 and 1.
                reader.readHeaders();
                WorkbookRecord record = reader.read();
                assertThat(record.getValue("name")).isEqualTo("Ann");
                assertThat(record.getValue("age")).isEqualTo(30.0);
            }
        }
    }

    @Test
    void stylesAndHtmlRichTextReachTheCells() throws Exception {
        Workbook workbook = Workbook.create();
        Worksheet sheet = workbook.createSheet();
        // Each setter returns the style, so the calls chain.
        CellStyle style = workbook.createCellStyle()
                .setVerticalAlignment(VerticalAlignment.MIDDLE)
                .setBackgroundColor(new Color(255, 255, 0))
                .setFontColor(Color.BLUE).setBold(true).setFontName("Arial").setFontSize(14);
        Cell styled = sheet.createRow().createCell();
        styled.setValue("styled");
        styled.setCellStyle(style);
        Cell rich = sheet.createRow().createCell();
        rich.setHtml("plain <b>bold</b> <i>it</i> <u>under</u> <span style=\"color:#ff0000\">red</span>");

        try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(bytes(workbook)))) {
            XSSFCellStyle readStyle = poi.getSheetAt(0).getRow(0).getCell(0).getCellStyle();
            // The wrapper's MIDDLE is stored as POI's CENTER vertical alignment.
            assertThat(readStyle.getVerticalAlignment()).isEqualTo(org.apache.poi.ss.usermodel.VerticalAlignment.CENTER);
            // The background colour becomes the fill foreground colour. ARGB hex is alpha FF
            // followed by red, green and blue, so yellow (255, 255, 0) is FFFFFF00 and Color.BLUE
            // is FF0000FF.
            assertThat(readStyle.getFillForegroundColorColor().getARGBHex()).isEqualTo("FFFFFF00");
            assertThat(readStyle.getFont().getBold()).isTrue();
            assertThat(readStyle.getFont().getXSSFColor().getARGBHex()).isEqualTo("FF0000FF");
            assertThat(readStyle.getFont().getFontHeightInPoints()).isEqualTo((short) 14);

            // The HTML tags are dropped from the text, and each run keeps its own font: bold,
            // italic, single underline, and red from the span's #ff0000.
            XSSFRichTextString text = poi.getSheetAt(0).getRow(1).getCell(0).getRichStringCellValue();
            assertThat(text.getString()).isEqualTo("plain bold it under red");
            assertThat(text.getFontAtIndex(text.getString().indexOf("bold")).getBold()).isTrue();
            assertThat(text.getFontAtIndex(text.getString().indexOf("it")).getItalic()).isTrue();
            assertThat(text.getFontAtIndex(text.getString().indexOf("under")).getUnderline()).isEqualTo(XSSFFont.U_SINGLE);
            assertThat(text.getFontAtIndex(text.getString().indexOf("red")).getXSSFColor().getARGBHex()).isEqualTo("FFFF0000");
            // Unformatted text at index 0 may have no font at all, so null counts as not bold.
            XSSFFont plain = text.getFontAtIndex(0);
            assertThat(plain == null || !plain.getBold()).isTrue();
        }
    }
}
