/*
 * Tracks the write position on the current page and collects its boxes, handing each finished page
 * to a PageSink. start must come first; add, advance and newPage then fill pages, beginSection and
 * endSection swap the content area and regions for a section, and finish closes the last page.
 * Header, footer and summary regions are drawn into a page as it closes, unless they need the
 * total page count or section page numbers; then finish appends them through PageSink.append once
 * the total is known.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.Margins;
import io.ixlatra.appfuse.report.PageSetup;
import io.ixlatra.appfuse.report.ReportDocument;
import io.ixlatra.appfuse.report.node.Section;

import java.util.List;

final class PageCursor {

    private final PageSink sink;
    private final Runnable cancellationCheck;
    private final RegionLayout header;
    private final RegionLayout footer;
    private final PageSummaryLayout summary;
    private final double pageHeight;
    private final double marginTop;
    private final double marginBottom;
    private final Frame body;
    /**
     * Usable content area of the current page; sections replace these bounds and beforeBlock
     * restores the document values kept below.
     */
    private double contentTop;
    private double contentBottom;
    private final double documentTop;
    private final double documentBottom;
    /**
     * first is the page the section began on and last is set by endSection; a section header or
     * footer replaces the document's on these pages.
     */
    private static final class SectionPages {

        final int first;

        final SectionRegionLayout header;

        final SectionRegionLayout footer;
        int last;
        SectionPages(int first, SectionRegionLayout header, SectionRegionLayout footer) {
            this.first = first;
            this.header = header;
            this.footer = footer;
        }
    }
    private SectionPages section;
    /**
     * Set by endSection so the page break after a section waits until the next block arrives.
     */
    private boolean sectionEnded;
    /**
     * Once set by singlePage, newPage and any advanceWithinPage that does not fit fail with this
     * path instead of breaking the page.
     */
    private String singlePagePath;
    private LayoutDiagnostics singlePageDiagnostics;

    void singlePage(String path, LayoutDiagnostics diagnostics) {
        singlePagePath = path;
        singlePageDiagnostics = diagnostics;
    }

    private record DeferredSection(int page, SectionPages section) {
    }

    private final java.util.List<DeferredSection> deferredSections = new java.util.ArrayList<>();
    /**
     * Linked sets keep pages in closing order and record each page once.
     */
    private final java.util.Set<Integer> deferredHeaderPages = new java.util.LinkedHashSet<>();
    private final java.util.Set<Integer> deferredFooterPages = new java.util.LinkedHashSet<>();
    private static final class SummarySection {
        /**
         * Pages counted for one summary section; its final value is read in finish as that
         * section's page count.
         */
        int pages;
    }
    private SummarySection summarySection;
    /**
     * Summary section of the page's first content; pageMixed turns true once content from another
     * section lands there, and the page then belongs to none.
     */
    private SummarySection pageOwner;
    private boolean pageOwned;
    private boolean pageMixed;
    private record DeferredSummary(
            int page, double contentEnd, boolean lastPage, SummarySection section, int sectionPage) {
    }
    private final java.util.List<DeferredSummary> deferredSummaries = new java.util.ArrayList<>();
    private List<Box> boxes;
    private int number;
    private double y;
    private boolean hasContent;
    /**
     * Bumped by every markContent, so callers can tell whether content was added between two
     * reads.
     */
    private long contentVersion;
    private int lastContentPage;

    PageCursor(
            ReportDocument document,
            RegionLayout header,
            RegionLayout footer,
            PageSummaryLayout summary,
            PageSink sink,
            Runnable cancellationCheck) {
        this.sink = sink;
        this.cancellationCheck = cancellationCheck;
        this.header = header;
        this.footer = footer;
        this.summary = summary;
        PageSetup page = document.page();
        Margins margins = page.margins();
        this.pageHeight = page.height().toPoint();
        this.marginTop = margins.top().toPoint();
        this.marginBottom = margins.bottom().toPoint();
        double left = margins.left().toPoint();
        this.body = new Frame(left, page.width().toPoint() - left - margins.right().toPoint());
        // A 6-point gap separates each region from the body; page height 842, bottom margin 36 and
        // a 20-point footer without summary give contentBottom 842 - 36 - 26 = 780.
        this.contentTop = marginTop + (header == null ? 0 : header.height() + 6);
        this.contentBottom =
                pageHeight - marginBottom
                        - (footer == null ? 0 : footer.height() + 6)
                        - (summary == null ? 0 : summary.reserveHeight());
        this.documentTop = contentTop;
        this.documentBottom = contentBottom;
    }

    void beforeBlock() {
        if (sectionEnded) {
            // finishPage runs while section is still set, so the section's last page is recorded
            // with its regions before the document bounds return.
            finishPage(false);
            section = null;
            sectionEnded = false;
            contentTop = documentTop;
            contentBottom = documentBottom;
            openNextPage();
        }
    }

    void beginSection(SectionRegionLayout header, SectionRegionLayout footer) {
        // A section starts on a new page unless nothing was placed on the current one, and the
        // page number then becomes its first page.
        if (!fresh()) {
            newPage();
        }
        section = new SectionPages(number, header, footer);
        // Section regions use their own gap instead of 6 points; a missing region falls back to
        // the document bound.
        contentTop = header == null ? documentTop : marginTop + header.height() + header.gap();
        contentBottom =
                footer == null
                        ? documentBottom
                        : pageHeight
                        - marginBottom
                        - footer.height()
                        - footer.gap()
                        - (summary == null ? 0 : summary.reserveHeight());
        y = contentTop;
    }

    void endSection() {
        // Needs a prior beginSection, since section is read directly.
        section.last = number;
        sectionEnded = true;
    }

    Frame body() {
        return body;
    }

    double contentHeight() {
        return contentBottom - contentTop;
    }

    double y() {
        return y;
    }

    double available() {
        return contentBottom - y;
    }

    boolean fits(double height) {
        return Geometry.fits(height, available());
    }

    boolean fresh() {
        return !hasContent;
    }

    boolean atTop() {
        // Unlike fresh, this is false once space was advanced even without content.
        return !hasContent && y <= contentTop + 0.000001;
    }

    int number() {
        return number;
    }

    void start() {
        // boxes is allocated only here and when a page opens, so add fails before this call.
        number = 1;
        boxes = new java.util.ArrayList<>();
        y = contentTop;
        hasContent = false;
        resetPageOwner();
    }

    void add(Box box) {
        boxes.add(box);
        markContent();
    }

    void insert(int index, Box box) {
        // Unlike add, this does not mark the page as having content.
        boxes.add(index, box);
    }

    int boxCount() {
        return boxes.size();
    }

    void removeHorizontalLines(int from, double left, double right, double y) {
        // Only boxes from index from on are examined; a BorderBox is removed only when both its
        // ends lie at y.
        boxes.subList(from, boxes.size())
                .removeIf(
                        box ->
                                switch (box) {
                                    case Box.RuleBox r ->
                                            Math.abs(r.y() - y) <= 0.000001
                                                    && r.x1() >= left - 0.000001
                                                    && r.x2() <= right + 0.000001;
                                    case Box.BorderBox b ->
                                            Math.abs(b.y1() - y) <= 0.000001
                                                    && Math.abs(b.y2() - y) <= 0.000001
                                                    && Math.min(b.x1(), b.x2()) >= left - 0.000001
                                                    && Math.max(b.x1(), b.x2()) <= right + 0.000001;
                                    default -> false;
                                });
    }

    void advance(double height) {
        // Unlike advanceWithinPage, y is not clamped to the content bottom.
        this.y += height;
    }

    void advanceWithinPage(double height) {
        if (singlePagePath != null && !fits(height)) {
            throw singlePageDiagnostics.fail(
                    "report.layout.page-regions-too-tall", "Section region blocks exceed one page", singlePagePath);
        }
        y = Math.min(y + height, contentBottom);
    }

    void markContent() {
        if (!pageOwned) {
            pageOwner = summarySection;
            pageOwned = true;
        } else if (pageOwner != summarySection) {
            pageMixed = true;
        }
        hasContent = true;
        contentVersion++;
        lastContentPage = number;
    }

    long contentVersion() {
        return contentVersion;
    }

    void sectionEnds(Section section, String path) {
        // Reports the page of the most recent content, which can be earlier than the current one;
        // needs a summary layout.
        summary.sectionEnds(lastContentPage, section, path);
    }

    boolean tracksSummarySections() {
        return summary != null;
    }

    void beginSummarySection() {
        summarySection = new SummarySection();
    }

    void leaveSummarySection() {
        summarySection = null;
    }

    void newPage() {
        if (singlePagePath != null) {
            throw singlePageDiagnostics.fail(
                    "report.layout.page-regions-too-tall", "Section region blocks must fit on one page", singlePagePath);
        }
        finishPage(false);
        openNextPage();
    }

    private void openNextPage() {
        number++;
        boxes = new java.util.ArrayList<>();
        y = contentTop;
        hasContent = false;
        resetPageOwner();
    }

    private void resetPageOwner() {
        pageOwner = null;
        pageOwned = false;
        pageMixed = false;
    }

    private SummarySection pageSection() {
        if (pageMixed) {
            return null;
        }
        // A page without content yet takes the section active when it closes.
        return pageOwned ? pageOwner : summarySection;
    }

    int finish() {
        finishPage(true);
        // The last page number is the total, known only now.
        int total = number;
        for (DeferredSection deferred : deferredSections) {
            cancellationCheck.run();
            var context = deferred.section();
            int page = deferred.page();
            // A section on pages 3 to 6 gives page 5 local number 3 of 4.
            int local = page - context.first + 1;
            int count = context.last - context.first + 1;
            var additions = new java.util.ArrayList<Box>();
            if (context.header != null) {
                additions.addAll(context.header.boxes(marginTop, body, page, total, local, count, true));
            }
            if (context.footer != null) {
                additions.addAll(
                        context.footer.boxes(
                                pageHeight - marginBottom - context.footer.height(),
                                body,
                                page,
                                total,
                                local,
                                count,
                                false));
            }
            if (!additions.isEmpty()) {
                sink.append(page, additions);
            }
        }
        // With a summary, a page's deferred header, footer and summary boxes go out in one append;
        // otherwise headers and footers are appended separately.
        if (summary != null) {
            appendDeferredRegions(total);
            return total;
        }
        for (int page : deferredHeaderPages) {
            sink.append(page, headerBoxes(page, total));
        }
        for (int page : deferredFooterPages) {
            sink.append(page, footerBoxes(page, total));
        }
        return total;
    }

    private void appendDeferredRegions(int total) {
        boolean headerDeferred = header != null && header.needsPageCount();
        boolean footerDeferred = footer != null && footer.needsPageCount();
        if (!headerDeferred && !footerDeferred && deferredSummaries.isEmpty()) {
            return;
        }
        // finishPage added entries in page order, so one iterator advanced with the page loop
        // matches each to its page.
        var iterator = deferredSummaries.iterator();
        DeferredSummary next = iterator.hasNext() ? iterator.next() : null;
        for (int page = 1; page <= total; page++) {
            cancellationCheck.run();
            var additions = new java.util.ArrayList<Box>();
            if (headerDeferred && deferredHeaderPages.contains(page)) {
                additions.addAll(headerBoxes(page, total));
            }
            if (footerDeferred && deferredFooterPages.contains(page)) {
                additions.addAll(footerBoxes(page, total));
            }
            if (next != null && next.page() == page) {
                var owner = next.section();
                additions.addAll(
                        summary.boxes(
                                next.contentEnd(),
                                body,
                                page,
                                total,
                                next.sectionPage(),
                                owner == null ? 0 : owner.pages,
                                next.lastPage()));
                next = iterator.hasNext() ? iterator.next() : null;
            }
            if (!additions.isEmpty()) {
                sink.append(page, additions);
            }
        }
    }

    private void finishPage(boolean lastPage) {
        if (summary != null) {
            // Section page numbers defer and count the page for its owner; overrides, or a page
            // count on any page but the last, defer without owner; otherwise draw now, the last
            // page passing its own number as total.
            if (summary.needsSectionPages()) {
                var owner = pageSection();
                int sectionPage = 0;
                if (owner != null) {
                    sectionPage = ++owner.pages;
                }
                deferredSummaries.add(new DeferredSummary(number, y, lastPage, owner, sectionPage));
            } else if (summary.hasSectionOverrides() || (!lastPage && summary.needsPageCount())) {
                deferredSummaries.add(new DeferredSummary(number, y, lastPage, null, 0));
            } else {
                boxes.addAll(
                        summary.boxes(y, body, number, lastPage ? number : 0, 0, 0, lastPage));
            }
        }
        if (section != null) {
            // Every page closed inside a section is recorded, so its regions are drawn in finish
            // once the section's last page is known.
            deferredSections.add(new DeferredSection(number, section));
        }
        // The document header yields to a section header; otherwise it is drawn now with total 0,
        // or deferred when it shows the page count.
        if (header != null && (section == null || section.header == null)) {
            if (header.needsPageCount()) {
                deferredHeaderPages.add(number);
            } else {
                boxes.addAll(headerBoxes(number, 0));
            }
        }
        if (footer != null && (section == null || section.footer == null)) {
            if (footer.needsPageCount()) {
                deferredFooterPages.add(number);
            } else {
                boxes.addAll(footerBoxes(number, 0));
            }
        }
        sink.page(number, boxes);
        // The cursor drops its list once handed to the sink; the next page opens a fresh one.
        boxes = null;
        cancellationCheck.run();
    }

    private java.util.List<Box> headerBoxes(int page, int total) {
        // The last argument is a y 3 points below the header's bottom.
        return header.boxes(marginTop, body, page, total, marginTop + header.height() + 3);
    }

    private java.util.List<Box> footerBoxes(int page, int total) {
        double top = pageHeight - marginBottom - footer.height();
        // The last argument is a y 3 points above the footer's top.
        return footer.boxes(top, body, page, total, top - 3);
    }
}
