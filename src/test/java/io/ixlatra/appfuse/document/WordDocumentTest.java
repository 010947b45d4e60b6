/*
 * Exercises the Word document wrapper end to end. A template built with Apache POI is opened, and
 * its table is filled, grown, trimmed, merged and styled. A run with bold, italic and an image is
 * added. The written bytes are then reopened with plain POI to check what reached the file, and a
 * document from create() starts with no tables.
 */
package io.ixlatra.appfuse.document;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.measure.Length;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

class WordDocumentTest {

    /**
     * Builds the template in memory: one paragraph, then a two-row, three-column table whose row 1
     * is the row later filled and copied.
     */
    private static byte[] templateWithTable() throws Exception {
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("Invoice");
            XWPFTable table = doc.createTable(2, 3);
            table.getRow(0).getCell(0).setText("Item");
            table.getRow(1).getCell(0).setText("template row");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void fillsATableOfAnExistingDocumentAndSavesIt() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (WordDocument document = WordDocument.open(new ByteArrayInputStream(templateWithTable()))) {
            assertThat(document.paragraphs().getFirst().getText()).isEqualTo("Invoice");
            Table table = document.table(0);
            table.cell(1, 0).setText("Pen");
            table.cell(1, 1).setText("2", null);
            TableRow copy = table.duplicateRow(1);
            copy.cell(0).setText("Ink");
            TableRow added = table.appendRow();
            added.cell(0).setText("Total");
            table.appendRow();
            // Rows are now header, Pen, Ink, Total and an empty one at index 4; removing it leaves
            // the four rows checked after reopening.
            table.removeRow(4);
            // Merges cells 1 to 2 of the Total row; the saved cells carry hMerge restart on the
            // first and continue on the second.
            table.mergeCellsHorizontally(3, 1, 2);
            table.setColumnWidth(0, Length.ofCentimeter(4));
            // Full width is stored as a percentage width of 100, as the reopened table shows.
            table.setFullWidth();
            table.cell(0, 0).setVerticalAlignment(VerticalAlignment.CENTER);

            Run run = table.cell(0, 1).paragraphs().getFirst().addRun();
            run.setText("Qty");
            run.setBold(true);
            run.setItalic(true);
            BufferedImage logo = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Image image = table.cell(0, 2).paragraphs().getFirst().addRun().addImage(logo, Length.ofMillimeter(5), Length.ofMillimeter(5));
            assertThat(image.data()).isNotEmpty();
            document.write(saved);
        }

        // Reading the saved bytes back with POI itself shows the changes were written to the file,
        // not only held by the wrapper objects.
        try (XWPFDocument reopened = new XWPFDocument(new ByteArrayInputStream(saved.toByteArray()))) {
            XWPFTable table = reopened.getTables().getFirst();
            assertThat(table.getNumberOfRows()).isEqualTo(4);
            assertThat(table.getWidthType()).isEqualTo(TableWidthType.PCT);
            assertThat(table.getWidthDecimal()).isEqualTo(100.0);
            assertThat(table.getRow(1).getCell(0).getText()).isEqualTo("Pen");
            assertThat(table.getRow(1).getCell(1).getText()).isEqualTo("2");
            assertThat(table.getRow(2).getCell(0).getText()).isEqualTo("Ink");
            assertThat(table.getRow(3).getCell(0).getText()).isEqualTo("Total");
            assertThat(table.getRow(0).getCell(1).getParagraphs().getFirst().getRuns().getFirst().isBold()).isTrue();
            assertThat(reopened.getAllPictures()).hasSize(1);
            assertThat(table.getRow(3).getCell(1).getCTTc().getTcPr().getHMerge().getVal().toString()).isEqualTo("restart");
            assertThat(table.getRow(3).getCell(2).getCTTc().getTcPr().getHMerge().getVal().toString()).isEqualTo("continue");
        }
        try (WordDocument created = WordDocument.create()) {
            assertThat(created.tables()).isEmpty();
        }
    }
}
