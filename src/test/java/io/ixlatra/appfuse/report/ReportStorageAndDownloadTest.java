/*
 * Exercises the report pipeline from rendering through storage to download: a document is rendered
 * to a PDF artifact, saved into local file storage, cut into page subsets by a parsed page
 * selection, and written to a servlet response. The fourPages helper builds a four-page document
 * whose pages carry distinct chapter text, so the subset test can tell from the extracted text
 * which pages survived. Storage writes go under a JUnit temporary directory, so no file outlives a
 * test run.
 */
package io.ixlatra.appfuse.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.file.local.LocalFileStorage;
import io.ixlatra.appfuse.pdf.StoredPdf;
import io.ixlatra.appfuse.pdf.StoredPdfs;
import io.ixlatra.appfuse.report.node.PageNumber;
import io.ixlatra.appfuse.report.node.Text;
import io.ixlatra.appfuse.report.web.ReportResponses;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ReportStorageAndDownloadTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and it serves as the base path of
     * the local storage.
     */
    @TempDir
    Path dir;

    /**
     * Builds one paragraph per loop pass, so page k holds the text "Chapter k", under a centered
     * footer of "Page " followed by the page number. Breaks are added only after passes 1 to 3,
     * which gives three breaks between four paragraphs and the four pages the tests count.
     */
    static ReportArtifact fourPages(String filename) {
        ReportDocument.Builder builder = ReportDocument.builder().footer(f -> f.center(Text.of("Page "), new PageNumber()));
        for (int page = 1; page <= 4; page++) {
            builder.paragraph("Chapter " + page);
            if (page < 4) {
                builder.pageBreak();
            }
        }
        // The filename given in the render options becomes the artifact name, and the subset test
        // expects its stem to reappear in the subset's name.
        return PdfReportRenderer.create(ReportFixtures.fonts()).render(builder.build(), RenderOptions.defaults().filename(filename));
    }

    @Test
    void storedReportsKeepTheirDiagnosticsAndSubsetsPickPages() throws Exception {
        LocalFileStorage storage = LocalFileStorage.builder().basePath(dir).build();
        // The paragraph contains a CJK character, and the test expects the renderer to report a
        // missing-glyph diagnostic for it that is still present on the saved record.
        ReportDocument withWarning = ReportDocument.builder().paragraph("Missing glyph \u4e2d").build();
        StoredPdf warned = StoredPdfs.save(storage, "reports",
                PdfReportRenderer.create(ReportFixtures.fonts()).render(withWarning, RenderOptions.defaults()));
        assertThat(warned.diagnostics()).isNotEmpty();
        assertThat(warned.diagnostics()).extracting(io.ixlatra.appfuse.pdf.PdfDiagnostic::code).contains("report.font.missing-glyph");

        StoredPdf stored = StoredPdfs.save(storage, "reports", fourPages("book.pdf"));
        assertThat(stored.pageCount()).isEqualTo(4);
        assertThat(stored.contentType()).isEqualTo("application/pdf");

        // "2-3" is a single range covering two pages, so size counts pages, not ranges.
        ReportPages pages = ReportPages.parse("2-3");
        assertThat(pages.size()).isEqualTo(2);
        // The subset is opened in try-with-resources because the artifact is closeable, and it is
        // closed once its text has been read.
        try (ReportArtifact subset = PdfReportSubsets.extract(storage, "reports", stored.fileId(), pages)) {
            assertThat(subset.pageCount()).isEqualTo(2);
            assertThat(subset.filename()).isEqualTo("book-pages-2-3.pdf");
            // Checking the text and not just the count proves that exactly pages 2 and 3 were
            // taken: each page has its own chapter line.
            String text = ReportFixtures.text(ReportFixtures.bytes(subset.openStream()));
            assertThat(text).contains("Chapter 2", "Chapter 3").doesNotContain("Chapter 1", "Chapter 4");
        }
        // Page 5 is past the four stored pages, so the test expects extraction to fail with the
        // OUT_OF_RANGE code.
        assertThatThrownBy(() -> PdfReportSubsets.extract(storage, "reports", stored.fileId(), ReportPages.parse("5")))
                .isInstanceOfSatisfying(ReportPageSelectionException.class,
                        e -> assertThat(e.getCode()).isEqualTo(ReportPageSelectionException.OUT_OF_RANGE));
    }

    @Test
    void pageSelectionsParseMergeAndRefuseBadText() {
        // Whitespace around items is tolerated, and overlapping or touching ranges are merged. 1-3
        // and 2-4 join to 1-4, the single page 5 touches 4 and extends it to 1-5, and 7 stays
        // apart because 6 is missing, so the normalized text is "1-5,7".
        ReportPages pages = ReportPages.parse(" 5, 1-3 ,2-4,7");
        assertThat(pages.toString()).isEqualTo("1-5,7");
        // The merged ranges come back sorted by their start page.
        assertThat(pages.ranges()).extracting(ReportPages.PageRange::from).containsExactly(1, 7);
        java.util.List<Integer> visited = new java.util.ArrayList<>();
        // forEachPage expands each range and visits every page number once, in ascending order.
        pages.forEachPage(visited::add);
        assertThat(visited).containsExactly(1, 2, 3, 4, 5, 7);
        // A page count of 7 admits a selection whose highest page is 7, and requireWithin returns
        // the same instance so it can be chained.
        assertThat(pages.requireWithin(7)).isSameAs(pages);
        // A non-numeric bound gives INVALID_FORMAT. A descending range and page 0 both give
        // INVALID_RANGE, since pages start at 1. A 300-character input of 150 items gives
        // TOO_LONG.
        assertThatThrownBy(() -> ReportPages.parse("1-x")).hasFieldOrPropertyWithValue("code", ReportPageSelectionException.INVALID_FORMAT);
        assertThatThrownBy(() -> ReportPages.parse("3-1")).hasFieldOrPropertyWithValue("code", ReportPageSelectionException.INVALID_RANGE);
        assertThatThrownBy(() -> ReportPages.parse("0")).hasFieldOrPropertyWithValue("code", ReportPageSelectionException.INVALID_RANGE);
        assertThatThrownBy(() -> ReportPages.parse("1,".repeat(150))).hasFieldOrPropertyWithValue("code", ReportPageSelectionException.TOO_LONG);
    }

    @Test
    void downloadsSendHeadersAndTheBodyOnlyForGet() throws Exception {
        MockHttpServletResponse get = new MockHttpServletResponse();
        // The name contains a space and a non-ASCII letter, so the header must use the filename*
        // form with percent-encoded UTF-8: the space becomes %20 and ä becomes %C3%A4.
        ReportArtifact artifact = fourPages("Bericht März.pdf");
        // The size is read before the response is written so the declared length and the body
        // length can both be compared with it.
        long size = artifact.size();
        ReportResponses.attachment(artifact, new MockHttpServletRequest("GET", "/report"), get);
        assertThat(get.getStatus()).isEqualTo(200);
        assertThat(get.getContentType()).isEqualTo("application/pdf");
        assertThat(get.getContentLengthLong()).isEqualTo(size);
        assertThat(get.getHeader("Content-Disposition")).startsWith("attachment").contains("filename*=UTF-8''Bericht%20M%C3%A4rz.pdf");
        assertThat(get.getHeader("Cache-Control")).isEqualTo("no-store");
        // For GET, the full body is written and its byte count equals the declared content length.
        assertThat(get.getContentAsByteArray()).hasSize((int) size);

        MockHttpServletResponse head = new MockHttpServletResponse();
        // HEAD gets the same headers, including a positive length, but an empty body. An
        // ASCII-only name is sent as a plain quoted filename parameter.
        ReportResponses.inline(fourPages("plain.pdf"), new MockHttpServletRequest("HEAD", "/report"), head);
        assertThat(head.getHeader("Content-Disposition")).startsWith("inline").contains("filename=\"plain.pdf\"");
        assertThat(head.getContentLengthLong()).isPositive();
        assertThat(head.getContentAsByteArray()).isEmpty();
    }
}
