/*
 * Tests the document-flow report path end to end. ReportDocument.builder() assembles and validates
 * a model, PdfReportRenderer lays it out across pages and writes PDF, and ReportFixtures reads
 * back the text, page count and metadata. invoice(lines) is the shared large fixture, and its line
 * count controls how many pages the first table spans. The other tests cover table page breaks,
 * validation that gathers several problems, font loading, cancellation, and grouped rows with
 * subtotals.
 */
package io.ixlatra.appfuse.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.measure.Paper;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.Block;
import io.ixlatra.appfuse.report.node.Cell;
import io.ixlatra.appfuse.report.node.CellBorders;
import io.ixlatra.appfuse.report.node.Image;
import io.ixlatra.appfuse.report.node.KeepTogether;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.PageCount;
import io.ixlatra.appfuse.report.node.PageNumber;
import io.ixlatra.appfuse.report.node.Paragraph;
import io.ixlatra.appfuse.report.node.ReportColor;
import io.ixlatra.appfuse.report.node.RowSource;
import io.ixlatra.appfuse.report.node.TableRow;
import io.ixlatra.appfuse.report.node.TableStyle;
import io.ixlatra.appfuse.report.node.Text;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportRenderingTest {

    @TempDir
    Path dir;

    /**
     * Besides the content, the fixture sets metadata, A4 margins, a header with page fields and a
     * rule, a footer, and a page summary with separate left text for the last page.
     */
    static ReportDocument invoice(int lines) throws Exception {
        return ReportDocument.builder()
                .metadata(m -> m.title("Invoice 42").author("Billing").subject("Monthly").keywords("invoice", "2025").language(Locale.TAIWAN))
                .page(PageSetup.of(Paper.A4).margins(Length.ofMillimeter(15), Length.ofMillimeter(15), Length.ofMillimeter(20), Length.ofMillimeter(15)))
                .header(h -> h.left(Text.of("ACME Ltd.")).right(Text.of("Page "), new PageNumber(), Text.of(" of "), new PageCount()).rule(true))
                .footer(f -> f.center(Text.of("Confidential")))
                .pageSummary(s -> s.left(Text.of("Carried forward")).lastPageLeft(Text.of("Grand total below")))
                .heading(1, "Invoice 42")
                .paragraph(Text.of("Customer: "), Text.bold("Zoë Ünal"))
                .spacer(Length.ofMillimeter(5))
                .table(t -> t.id("lines")
                        .column("item", "Item", 3)
                        .column("qty", "Qty", 1, Align.RIGHT)
                        .style(TableStyle.inherit().withHeaderFill(ReportColor.rgb(0xEEEEEE))
                                .withCellBorders(CellBorders.all(new LineStyle(Length.ofPoint(0.5), ReportColor.BLACK))))
                        .repeatHeader(true)
                        .headerRow(TableRow.detail("Order 42", "Units"))
                        .rows(IntStream.rangeClosed(1, lines).mapToObj(i -> TableRow.detail("Item " + i, String.valueOf(i))).toList()))
                .table(t -> t.id("bundles").column("name", "Bundle", 2).column("part", "Part", 1).maxRecordsPerPage(20)
                        .rows(List.of(
                                TableRow.detail(new Cell(List.of(Paragraph.of("Starter kit")), null, null, 1, null, 2), Cell.of("Pen"))
                                        .withSplittable(false),
                                TableRow.detail(Cell.of("Ink")).withSplittable(false).withRecordStart(false))))
                .add(new KeepTogether("sign", List.of(Paragraph.of("Signed by"), Paragraph.of("Accounts")), null))
                .add(new Image("logo", ReportFixtures.png(40, 20), Length.ofMillimeter(20), null, "Company logo", List.of()))
                .pageBreak()
                .section(s -> s.id("terms").title("Terms").paragraph("Payment within 30 days."))
                .build();
    }

    @Test
    void aFullReportRendersToPdfWithMetadataAndPageFields() throws Exception {
        ReportRenderer renderer = PdfReportRenderer.create(ReportFixtures.fonts());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AtomicInteger progress = new AtomicInteger();
        // onPage receives a value as pages are produced. progress records it here but is never
        // asserted.
        RenderResult result = renderer.render(invoice(80), out, RenderOptions.defaults().onPage(progress::set));

        byte[] pdf = out.toByteArray();
        // bytesWritten must equal the number of bytes that actually reached the stream.
        assertThat(result.bytesWritten()).isEqualTo(pdf.length);
        // Eighty table rows push the report to at least three pages, and the returned page count
        // must match the pages PDFBox finds.
        assertThat(result.pageCount()).isGreaterThanOrEqualTo(3).isEqualTo(ReportFixtures.pages(pdf));
        String text = ReportFixtures.text(pdf);
        assertThat(text).contains("Invoice 42", "Zoë Ünal", "Order 42", "Starter kit", "Item 80", "Confidential", "Carried forward",
                "Grand total below", "Signed by", "Page 1 of " + result.pageCount(), "Payment within 30 days.");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertThat(document.getDocumentInformation().getTitle()).isEqualTo("Invoice 42");
            // The keyword list is stored as one string joined with a comma and a space, and
            // Locale.TAIWAN becomes the catalog language tag zh-TW.
            assertThat(document.getDocumentInformation().getKeywords()).isEqualTo("invoice, 2025");
            assertThat(document.getDocumentCatalog().getLanguage()).isEqualTo("zh-TW");
        }

        // The render overload without a stream returns a closeable ReportArtifact. It carries the
        // filename from the options, and its PDF can be read through openStream.
        try (ReportArtifact artifact = renderer.render(invoice(3), RenderOptions.defaults().filename("invoice.pdf"))) {
            assertThat(artifact.filename()).isEqualTo("invoice.pdf");
            assertThat(ReportFixtures.text(ReportFixtures.bytes(artifact.openStream()))).contains("Item 3");
        }
    }

    @Test
    void aTallFirstRowBelowAFirstHeaderMovesToTheNextPage() throws Exception {
        ReportDocument document = ReportDocument.builder()
                .page(PageSetup.of(Paper.A5))
                .spacer(Length.ofMillimeter(130))
                .table(t -> t.column("a", "A", 1).firstHeaderRow(TableRow.detail("Head"))
                        .rows(List.of(TableRow.detail(new Cell(IntStream.range(0, 6).<Block>mapToObj(i -> Paragraph.of("Line " + i)).toList(),
                                null, null, 1, null, 1)).withSplittable(false))))
                .build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfReportRenderer.create(ReportFixtures.fonts()).render(document, out, RenderOptions.defaults());
        byte[] pdf = out.toByteArray();
        assertThat(ReportFixtures.pages(pdf)).isEqualTo(2);
        assertThat(ReportFixtures.text(pdf)).contains("Line 5");
    }

    @Test
    void invalidModelsAreRefusedWithEveryProblem() {
        // A heading level of 9 and a two-cell row in a one-column table are separate faults.
        // Expecting at least two diagnostics shows that validation reports every problem instead
        // of stopping at the first.
        assertThatThrownBy(() -> ReportDocument.builder()
                .heading(9, "too deep")
                .table(t -> t.column("a", "A", 1).rows(List.of(TableRow.detail("x", "y"))))
                .build())
                .isInstanceOfSatisfying(ReportValidationException.class, e -> assertThat(e.getDiagnostics()).hasSizeGreaterThanOrEqualTo(2));
    }

    @Test
    void fontsMustBeTrueTypeAndLoadFromFileClasspathOrBytes() throws Exception {
        byte[] bytes = Files.readAllBytes(ReportFixtures.DEJAVU.resolve("DejaVuSans.ttf"));
        // FontSource.bytes takes a name and a supplier of the font bytes. With only one family
        // registered, that family is the default.
        ReportFonts fromBytes = ReportFonts.builder().family("Mem", f -> f.regular(FontSource.bytes("mem.ttf", () -> bytes))).build();
        assertThat(fromBytes.defaultFamily().name()).isEqualTo("Mem");
        Path notAFont = Files.writeString(dir.resolve("fake.ttf"), "not a font at all");
        // A file with a .ttf name but text content fails at build(), so fonts are parsed when the
        // font set is built, not when a report is first rendered.
        assertThatThrownBy(() -> ReportFonts.builder().family("Fake", f -> f.regular(FontSource.file(notAFont))).build())
                .isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> ReportFonts.builder().family("Cp", f -> f.regular(FontSource.classpath("no/such/font.ttf"))).build())
                .isInstanceOf(RuntimeException.class);
    }

    @Test
    void renderingStopsWhenCancelled() throws Exception {
        ReportRenderer renderer = PdfReportRenderer.create(ReportFixtures.fonts());
        // A cancel condition that is true from the start makes render throw
        // ReportRenderCancelledException instead of finishing the 200-line invoice.
        assertThatThrownBy(() -> renderer.render(invoice(200), new ByteArrayOutputStream(), RenderOptions.defaults().cancelWhen(() -> true)))
                .isInstanceOf(ReportRenderCancelledException.class);
    }

    record Sale(String region, String product, int amount) {
    }

    @Test
    void groupedRowsPrintHeadersSubtotalsAndGrandTotal() throws Exception {
        // Every row function below returns two strings, one per column of the two-column table, in
        // line with define(2).
        GroupedRows<Sale> grouped = GroupedRows.define(2);
        // aggregate returns a key that the footer and grand-total functions use to read the summed
        // amount from the totals of their group or of the whole input.
        GroupedRows.Aggregate<Integer> sum = grouped.aggregate(Collectors.summingInt(Sale::amount));
        grouped.groupBy(Sale::region, region -> List.of("Region " + region, ""))
                .detail(s -> List.of(s.product(), String.valueOf(s.amount())))
                .footer((group, totals) -> List.of("Subtotal " + group.key(), String.valueOf(totals.get(sum))))
                .grandTotal(totals -> List.of("Grand total", String.valueOf(totals.get(sum))));
        // The sales are already ordered by region. The expected totals are North 10 + 5 = 15,
        // South 7, and a grand total of 15 + 7 = 22.
        List<Sale> sales = List.of(new Sale("North", "Pens", 10), new Sale("North", "Ink", 5), new Sale("South", "Paper", 7));

        ReportDocument document = ReportDocument.builder()
                .table(t -> t.column("p", "Product", 2).column("a", "Amount", 1, Align.RIGHT)
                        .rows(RowSource.lazy(() -> grouped.apply(sales.stream()))))
                .build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfReportRenderer.create(ReportFixtures.fonts()).render(document, out, RenderOptions.defaults());
        String text = ReportFixtures.text(out.toByteArray());
        assertThat(text).contains("Region North", "Pens", "Subtotal North 15", "Region South", "Subtotal South 7", "Grand total 22");
    }
}
