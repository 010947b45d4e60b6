/*
 * Lays out a report's block tree onto pages through a PageCursor, which passes each page's boxes
 * to a PageSink. run() builds the style resolver, line and graphic layouts, page regions and
 * cursor, then walks the body through placeBlocks, which handles keep-with-next and hands each
 * block to place() for its type. Paragraphs, graphics and tables are prepared lazily and cached by
 * block identity, so a size check before placement and the placement itself share one preparation;
 * placement then removes the entry. fragment() runs the same engine on one margin-free page to get
 * a block list's height and boxes. Table placers still open when a run ends are closed in a
 * finally block.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.Margins;
import io.ixlatra.appfuse.report.PageSetup;
import io.ixlatra.appfuse.report.ReportDocument;
import io.ixlatra.appfuse.report.internal.Paths;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.node.Block;
import io.ixlatra.appfuse.report.node.BoxStyle;
import io.ixlatra.appfuse.report.node.Figure;
import io.ixlatra.appfuse.report.node.Heading;
import io.ixlatra.appfuse.report.node.Image;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.KeepTogether;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.PageBreak;
import io.ixlatra.appfuse.report.node.Paragraph;
import io.ixlatra.appfuse.report.node.Section;
import io.ixlatra.appfuse.report.node.Spacer;
import io.ixlatra.appfuse.report.node.Table;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out a report document into pages and hands each page's boxes to a {@link PageSink}.
 */
public final class LayoutEngine {
    private final ReportDocument document;
    private final TextMeasurer measurer;
    private final ImageInspector images;
    private final PageSink sink;
    private final LayoutDiagnostics diagnostics;
    private final Runnable cancellationCheck;

    /**
     * These four are null until run() or fragment() sets them, and every placement method relies
     * on them, so neither entry point may call placeBlocks before they are all set.
     */
    private StyleResolver resolver;
    private LineLayout lineLayout;
    private GraphicLayout graphics;
    private PageCursor page;
    /**
     * Identity keys give two equal-valued blocks at different places in the tree their own
     * preparation; an entry lives from the first peek or measurement until the block is placed.
     */
    private final Map<Block, PreparedParagraph> paragraphs = new IdentityHashMap<>();
    private final Map<Block, GraphicLayout.Prepared> preparedGraphics = new IdentityHashMap<>();
    private final Map<Block, TablePlacer> tables = new IdentityHashMap<>();

    /**
     * Only stores the collaborators; the resolver, layouts and page cursor are built later, inside
     * run() or fragment().
     */
    public LayoutEngine(
            ReportDocument document,
            TextMeasurer measurer,
            ImageInspector images,
            PageSink sink,
            LayoutDiagnostics diagnostics,
            Runnable cancellationCheck) {
        this.document = document;
        this.measurer = measurer;
        this.images = images;
        this.sink = sink;
        this.diagnostics = diagnostics;
        this.cancellationCheck = cancellationCheck;
    }

    /** Height and boxes of a flow laid out in isolation. */
    record Fragment(double height, List<Box> boxes) {}

    /**
     * Lays out {@code blocks} on a single page of the given width without margins and returns
     * their height and the boxes they produced.
     */
    static Fragment fragment(
            List<Block> blocks,
            ReportDocument parent,
            double width,
            TextMeasurer measurer,
            ImageInspector images,
            LayoutDiagnostics diagnostics,
            Runnable cancellationCheck,
            String path) {
        // The scratch document keeps the parent's styles and page height but uses the requested
        // width and zero margins, so the content area is exactly width by page height.
        ReportDocument.Builder builder = ReportDocument.builder()
                .styles(parent.styles())
                .page(new PageSetup(
                        Length.ofPoint(width),
                        parent.page().height(),
                        Margins.of(Length.ofPoint(0))));
        blocks.forEach(builder::add);
        ArrayList<Box> captured = new ArrayList<>();
        // Boxes from both callbacks go into one list, so the fragment's boxes come back in
        // emission order whatever page numbers the cursor reports.
        PageSink sink = new PageSink() {
            @Override
            public void page(int number, List<Box> boxes) {
                captured.addAll(boxes);
            }

            @Override
            public void append(int number, List<Box> boxes) {
                captured.addAll(boxes);
            }
        };
        LayoutEngine engine = new LayoutEngine(
                builder.build(), measurer, images, sink, diagnostics, cancellationCheck);
        // Sets the engine's fields directly instead of calling run(), so no header, footer or
        // summary regions and no one-line height check apply here.
        engine.resolver = new StyleResolver(parent.styles());
        engine.lineLayout = new LineLayout(engine.resolver, measurer, diagnostics, false);
        engine.graphics = new GraphicLayout(
                engine.resolver, engine.lineLayout, measurer, images, diagnostics);
        // The nulls are the header, footer and summary slots that run() would fill.
        engine.page = new PageCursor(
                engine.document, null, null, null, sink, cancellationCheck);
        engine.page.singlePage(path, diagnostics);
        // Remembers how many diagnostics already exist, so the check below looks only at those
        // raised while this fragment was laid out.
        int before = diagnostics.list().size();
        Throwable primary = null;
        try {
            cancellationCheck.run();
            engine.page.start();
            engine.placeBlocks(blocks, engine.page.body(), path);
            // A table row truncated inside the fragment is not accepted: it is turned into a hard
            // failure under the regions-too-tall code.
            if (diagnostics.list().subList(before, diagnostics.list().size()).stream()
                    .anyMatch(d -> d.code().equals("report.layout.row-truncated"))) {
                throw diagnostics.fail(
                        "report.layout.page-regions-too-tall",
                        "Section region table cannot be truncated",
                        path);
            }
            // The cursor's y after the last block is the fragment height, read before finish().
            double height = engine.page.y();
            engine.page.finish();
            return new Fragment(height, List.copyOf(captured));
        } catch (RuntimeException | Error e) {
            primary = e;
            throw e;
        } finally {
            engine.closeTables(primary);
        }
    }

    /** Lays out the document and returns the page count. */
    public int run() {
        // Order matters: the line layout needs the resolver, and the graphic layout and the region
        // layouts need both.
        resolver = new StyleResolver(document.styles());
        lineLayout = new LineLayout(resolver, measurer, diagnostics);
        graphics = new GraphicLayout(resolver, lineLayout, measurer, images, diagnostics);
        // The document box border serves as the rule of the header and footer regions.
        LineStyle rule =
                document.styles().box().border();
        RegionLayout header = document
                .header()
                .map(r -> new RegionLayout(r, "header", resolver, lineLayout, diagnostics, rule))
                .orElse(null);
        RegionLayout footer = document
                .footer()
                .map(r -> new RegionLayout(r, "footer", resolver, lineLayout, diagnostics, rule))
                .orElse(null);
        // The page summary also gets the body blocks, not just its own settings.
        PageSummaryLayout summary = document
                .pageSummary()
                .map(s -> new PageSummaryLayout(s, document.body(), resolver, lineLayout, diagnostics))
                .orElse(null);
        page = new PageCursor(document, header, footer, summary, sink, cancellationCheck);
        // The content area must hold at least one line of the default paragraph style.
        StyleResolver.ResolvedParagraph base = resolver.paragraph(null);
        // One default line is text size times line-height factor, for example 10pt × 1.2 = 12pt;
        // if the regions leave less than that, layout fails before anything is placed.
        double oneLine = base.text().size().toPoint() * base.lineHeight();
        if (!Geometry.fits(oneLine, page.contentHeight())) {
            throw diagnostics.fail(
                    "report.layout.page-regions-too-tall",
                    "Header and footer leave %.1fpt for content, less than one line (%.1fpt)"
                            .formatted(page.contentHeight(), oneLine),
                    "page");
        }
        Throwable primary = null;
        try {
            page.start();
            placeBlocks(document.body(), page.body(), "body");
            // finish() returns the page count.
            return page.finish();
        } catch (RuntimeException | Error e) {
            primary = e;
            throw e;
        } finally {
            closeTables(primary);
        }
    }

    private void placeBlocks(List<Block> blocks, Frame frame, String parent) {
        // Summary sections are tracked only for the top-level body blocks.
        boolean topLevel = "body".equals(parent) && page.tracksSummarySections();
        // The cursor's hook runs before each block, including blocks nested in sections and
        // keep-together groups, since those recurse into this method.
        for (int i = 0; i < blocks.size(); i++) {
            page.beforeBlock();
            Block block = blocks.get(i);
            String path = Paths.child(parent, i, block);
            // Only a section that starts a new page keeps the summary section open; place() then
            // begins a new one for it.
            if (topLevel && (!(block instanceof Section section) || !section.pageBreakBefore())) {
                // Any block other than a section starting on a new page leaves the current summary section.
                page.leaveSummarySection();
            }
            // Keep-with-next applies only to paragraphs and headings whose style asks for it, and
            // only when a next sibling exists; the last block of a list is never kept with
            // anything.
            if (keepWithNext(block, frame, path) && i + 1 < blocks.size()) {
                Block next = blocks.get(i + 1);
                // Both heights are peeks; they prepare and cache the blocks, and place() reuses
                // that preparation.
                double own = fullHeight(block, frame, path);
                double nextPart = firstPartHeight(next, frame, Paths.child(parent, i + 1, next));
                // Breaking early helps only when the block fits here but not together with the
                // next block's first part. For example, with 300pt left, own 120pt and next part
                // 200pt: 120 fits, 320 does not, so a new page starts. At the top of a page a
                // break gains nothing.
                if (!page.atTop() && page.fits(own) && !page.fits(own + nextPart)) {
                    page.newPage();
                }
                // Rechecked after any break; if the pair still does not fit, layout warns and goes
                // on without keeping them together.
                if (!page.fits(own + nextPart)) {
                    diagnostics.warn(
                            "report.layout.keep-with-next-broken",
                            "Block cannot be kept on the same page as the next block",
                            path);
                }
            }
            place(block, frame, path, topLevel);
        }
    }

    private void place(Block block, Frame frame, String path, boolean topLevel) {
        switch (block) {
            // A section can add its own header and footer, begin a summary section and force a
            // page break, and it must place some content when it has regions or a summary
            // override.
            case Section section -> {
                // Section regions use the cursor's current body frame.
                boolean regions = section.header() != null || section.footer() != null;
                if (regions) {
                    SectionRegionLayout header = section.header() == null
                            ? null
                            : new SectionRegionLayout(
                                    section.header(),
                                    page.body(),
                                    path + "/header",
                                    resolver,
                                    lineLayout,
                                    diagnostics,
                                    document,
                                    measurer,
                                    images,
                                    cancellationCheck);
                    SectionRegionLayout footer = section.footer() == null
                            ? null
                            : new SectionRegionLayout(
                                    section.footer(),
                                    page.body(),
                                    path + "/footer",
                                    resolver,
                                    lineLayout,
                                    diagnostics,
                                    document,
                                    measurer,
                                    images,
                                    cancellationCheck);
                    // Regions are installed before the height check so contentHeight() already
                    // reflects them.
                    page.beginSection(header, footer);
                    // The section regions must leave room for at least one body line.
                    double oneLine = resolver.paragraph(null).text().size().toPoint()
                            * resolver.paragraph(null).lineHeight();
                    // Same one-default-line rule as run(), now with the section's regions taken
                    // into account.
                    if (!Geometry.fits(oneLine, page.contentHeight())) {
                        throw diagnostics.fail(
                                "report.layout.page-regions-too-tall",
                                "Section header and footer leave less than one body line",
                                path);
                    }
                }
                // A fresh page already serves as the break, so no blank page is added.
                if (section.pageBreakBefore() && !page.fresh()) {
                    page.newPage();
                }
                if (topLevel && section.pageBreakBefore()) {
                    page.beginSummarySection();
                }
                // Comparing this version before and after the section's blocks is how an empty
                // section is detected.
                long contentVersion = page.contentVersion();
                placeBlocks(section.blocks(), frame, path);
                if (section.summaryLastPage() != null) {
                    // A summary override needs the section to have placed content.
                    if (contentVersion == page.contentVersion()) {
                        throw diagnostics.fail(
                                "report.layout.section.summary-empty",
                                "Section with a summary override has no placed content",
                                path);
                    }
                    // Called before endSection(), while the section's regions are still in effect.
                    page.sectionEnds(section, path);
                }
                if (regions) {
                    // Section regions need the section to have placed content.
                    if (contentVersion == page.contentVersion()) {
                        throw diagnostics.fail(
                                "report.layout.section.region-empty",
                                "Section page regions require placed content",
                                path);
                    }
                    page.endSection();
                }
            }
            case Heading ignored -> placeParagraph(block, frame, path);
            case Paragraph ignored -> placeParagraph(block, frame, path);
            case Table table -> {
                // try-with-resources closes the placer once placement ends; removing it from the
                // map afterwards keeps closeTables from closing it a second time.
                try (TablePlacer placer = table(table, frame, path)) {
                    placer.place();
                }
                tables.remove(table);
                // Tables, graphics and keep-together groups are followed by the default
                // paragraph's space after, not by a gap of their own.
                page.advanceWithinPage(blockGap());
            }
            case Image ignored -> placeGraphic(block, frame, path);
            case Figure ignored -> placeGraphic(block, frame, path);
            case KeepTogether keep -> placeKeepTogether(keep, frame, path);
            // A page break always starts a new page, even when the current one is empty.
            case PageBreak ignored -> page.newPage();
            case Spacer spacer -> page.advanceWithinPage(spacer.height().toPoint());
        }
    }

    /** The laid-out lines of a paragraph or heading with its resolved style. */
    private record PreparedParagraph(List<LineLayout.Line> lines, StyleResolver.ResolvedParagraph style) {
        /**
         * Sums the first count line heights, capped at the line count; with lines of 12, 12 and
         * 14pt, count 2 gives 24pt and count 5 gives 38pt.
         */
        double linesHeight(int count) {
            double h = 0;
            for (int i = 0; i < count && i < lines.size(); i++) h += lines.get(i).height();
            return h;
        }
    }

    private PreparedParagraph paragraph(Block block, Frame frame, String path) {
        // Lines are laid out at the width of the frame passed on the first request; later calls
        // get the cached result whatever frame they pass.
        return paragraphs.computeIfAbsent(block, b -> {
            StyleResolver.ResolvedParagraph style = b instanceof Heading h
                    ? resolver.heading(h.level(), h.style())
                    : resolver.paragraph(((Paragraph) b).style());
            // Any block that is not a Heading is treated as a Paragraph; callers pass only those
            // two kinds.
            List<Inline> inlines = b instanceof Heading h ? h.inlines() : ((Paragraph) b).inlines();
            return new PreparedParagraph(lineLayout.layout(inlines, style, frame.width(), path), style);
        });
    }

    private void placeParagraph(Block block, Frame frame, String path) {
        PreparedParagraph p = paragraph(block, frame, path);
        // The cache entry is dropped when the paragraph is placed, so a later peek at the same
        // instance lays it out again.
        paragraphs.remove(block);
        // freshPage records whether the current chunk begins on a page started for this paragraph.
        boolean freshPage = page.atTop();
        boolean repeatBefore = p.style().repeatSpaceBefore();
        // Space before is dropped at the top of a page unless the style repeats it there.
        if (!page.atTop() || repeatBefore) {
            page.advanceWithinPage(p.style().spaceBefore().toPoint());
        }
        List<LineLayout.Line> lines = p.lines();
        int orphans = p.style().orphans();
        int widows = p.style().widows();
        int i = 0;
        while (i < lines.size()) {
            int remaining = lines.size() - i;
            // With repeated space after, each chunk keeps room for that space at the page bottom,
            // and that space is added after the chunk when the page breaks.
            double reservedAfter = p.style().repeatSpaceAfter()
                    ? p.style().spaceAfter().toPoint()
                    : 0;
            int fit = fitCount(lines, i, reservedAfter);
            // Everything left fits, so the remaining lines are drawn and the loop ends.
            if (fit >= remaining) {
                drawLines(lines, i, lines.size(), frame);
                break;
            }
            // Orphans limit only the first chunk and widows limit every break, as legalSplit
            // shows.
            int split = legalSplit(fit, remaining, i == 0, orphans, widows);
            if (split > 0) {
                drawLines(lines, i, i + split, frame);
                i += split;
                if (p.style().repeatSpaceAfter()) {
                    page.advanceWithinPage(reservedAfter);
                }
                page.newPage();
                // The paragraph now continues on a new page, so the retry rules below treat it as
                // fresh.
                freshPage = true;
                if (repeatBefore) {
                    page.advanceWithinPage(p.style().spaceBefore().toPoint());
                }
                continue;
            }
            // No legal split with what fits: move to a new page first; if already on a fresh page,
            // split at the most lines that fit.
            if (repeatBefore ? !freshPage : !page.atTop()) {
                // With repeated space before, the cursor has already moved past the top of the new
                // page, so freshPage rather than atTop() tells whether another break could help.
                page.newPage();
                freshPage = true;
                if (repeatBefore) {
                    page.advanceWithinPage(p.style().spaceBefore().toPoint());
                }
                continue;
            }
            // Zero lines fitting on a page started for this chunk would loop forever, so layout
            // fails instead.
            if (fit == 0) {
                throw diagnostics.fail("report.layout.no-progress", "No line of the paragraph fits on a new page", path);
            }
            // Last resort on a fresh page: the rules are broken, and as many lines as fit are
            // drawn.
            diagnostics.warn(
                    "report.layout.widow-orphan-broken",
                    "Orphan and widow settings cannot both be satisfied; split at the most lines that fit",
                    path);
            drawLines(lines, i, i + fit, frame);
            i += fit;
            if (p.style().repeatSpaceAfter()) {
                page.advanceWithinPage(reservedAfter);
            }
            page.newPage();
            freshPage = true;
            if (repeatBefore) {
                page.advanceWithinPage(p.style().spaceBefore().toPoint());
            }
        }
        // The final space after comes once, after the last chunk.
        page.advanceWithinPage(p.style().spaceAfter().toPoint());
    }

    /** How many consecutive lines from {@code from} fit in the remaining clearance. */
    private int fitCount(List<LineLayout.Line> lines, int from, double reservedAfter) {
        // Adds lines while used height plus the next line plus the reserved space still fits. For
        // example, with 50pt left, 12pt lines and 6pt reserved: 18, 30 and 42 fit, 54 does not, so
        // 3.
        double used = 0;
        int count = 0;
        for (int k = from;
                k < lines.size() && page.fits(used + lines.get(k).height() + reservedAfter);
                k++) {
            used += lines.get(k).height();
            count++;
        }
        return count;
    }

    /** Furthest legal split point at or below {@code fit}, or 0 when none fits the rules. */
    private static int legalSplit(int fit, int remaining, boolean firstChunk, int orphans, int widows) {
        // Scans down from the most lines that fit. With 10 lines left, orphans 2 and widows 3: fit
        // 4 gives 4 (6 lines stay), and fit 8 gives 7, because 8 would leave only 2.
        for (int k = fit; k >= 1; k--) {
            // Orphans apply only to the paragraph's first chunk; every split must leave at least
            // widows lines for the next page.
            if ((!firstChunk || k >= orphans) && remaining - k >= widows) return k;
        }
        return 0;
    }

    private void drawLines(List<LineLayout.Line> lines, int from, int to, Frame frame) {
        for (int k = from; k < to; k++) {
            LineLayout.Line line = lines.get(k);
            ArrayList<Box> boxes = new ArrayList<>();
            // Each line's boxes are built at the cursor's current y and then added to the page.
            GraphicLayout.addLine(boxes, line, frame, page.y());
            boxes.forEach(page::add);
            // Advances line by line, so the next line and any later block start below this one.
            page.advance(line.height());
            page.markContent();
        }
    }

    // --- images and figures: placed whole, moving to a new page when they do not fit ---

    private GraphicLayout.Prepared graphic(Block block, Frame frame, String path) {
        // Graphics are prepared against the frame width and the full content height of the page
        // and cached like paragraphs.
        return preparedGraphics.computeIfAbsent(
                block,
                b -> b instanceof Image image
                        ? graphics.prepareImage(image, frame.width(), page.contentHeight(), path)
                        : graphics.prepareFigure((Figure) b, frame.width(), page.contentHeight(), path));
    }

    private void placeGraphic(Block block, Frame frame, String path) {
        GraphicLayout.Prepared prepared = graphic(block, frame, path);
        preparedGraphics.remove(block);
        // A graphic is never split: if it does not fit, it moves to a new page, and if it does not
        // fit on an empty page, layout fails.
        if (!page.fits(prepared.totalHeight())) {
            if (page.atTop()) {
                throw diagnostics.fail("report.layout.no-progress", "Graphic does not fit on a new page", path);
            }
            page.newPage();
        }
        // Boxes are positioned at the cursor's y after any page break.
        graphics.boxes(prepared, frame, page.y()).forEach(page::add);
        page.advance(prepared.totalHeight());
        page.markContent();
        page.advanceWithinPage(blockGap());
    }

    /**
     * The default paragraph's space after serves as the gap between non-paragraph blocks.
     */
    private double blockGap() {
        return resolver.paragraph(null).spaceAfter().toPoint();
    }

    // --- keep-together: all content must fit one page or flow across pages with a warning ---

    private void placeKeepTogether(KeepTogether keep, Frame frame, String path) {
        // The decoration box and its padding are optional; without a box, padding is zero and the
        // inner frame equals the outer one.
        BoxStyle box = keepBox(keep);
        double padding = box == null ? 0 : box.padding().toPoint();
        Frame inner = frame.inset(padding);
        // The measured height includes padding and, with padding, the first paragraph's space
        // before.
        double height = keepHeight(keep, frame, path);
        // Taller than a whole content area means it can never be kept together: the blocks flow in
        // the outer frame with no padding and no decoration box.
        if (!Geometry.fits(height, page.contentHeight())) {
            diagnostics.warn(
                    "report.layout.keep-together-too-tall",
                    "Keep-together block (%.1fpt) is taller than the page content area; it flows across pages"
                            .formatted(height),
                    path);
            placeBlocks(keep.blocks(), frame, path);
            page.advanceWithinPage(blockGap());
            return;
        }
        // Mid-page without padding, the first paragraph also keeps its space before.
        double here = padding == 0 && !page.atTop()
                ? height + leadingSpace(keep.blocks(), inner, path)
                : height;
        // At the top of a page no break is made, even if the block does not fit the remaining
        // space.
        if (!page.fits(here) && !page.atTop()) {
            page.newPage();
        }
        // The page number, box index and top y are taken after any break, so they mark where the
        // block really starts.
        int startPage = page.number();
        int boxIndex = page.boxCount();
        double top = page.y();
        // Padding is added above and below the content, matching the 2 × padding in keepHeight.
        page.advance(padding);
        placeBlocks(keep.blocks(), inner, path);
        page.advance(padding);
        // The rectangle runs from the recorded top to the current y, so it covers both paddings
        // and every placed block.
        if (box != null && page.number() == startPage) {
            // The decoration is drawn only when the block stayed on one page, inserted before its
            // content so it is painted underneath.
            page.insert(
                    boxIndex,
                    new Box.RectBox(frame.x(), top, frame.width(), page.y() - top, box.fill(), box.border()));
        }
        page.advanceWithinPage(blockGap());
    }

    /**
     * A keep-together box overlays the document's default box style; with no box of its own there
     * is no decoration.
     */
    private BoxStyle keepBox(KeepTogether keep) {
        return keep.box() == null ? null : document.styles().box().overlay(keep.box());
    }

    private double keepHeight(KeepTogether keep, Frame frame, String path) {
        BoxStyle box = keepBox(keep);
        double padding = box == null ? 0 : box.padding().toPoint();
        // Padding is counted above and below the content. For example, 100pt of content with 6pt
        // padding gives 112pt.
        // With padding, the first paragraph is never at the top of a page and keeps its space
        // before.
        Frame inner = frame.inset(padding);
        return measureBlocks(keep.blocks(), inner, path) + 2 * padding
                + (padding > 0 ? leadingSpace(keep.blocks(), inner, path) : 0);
    }

    /** Space before of the leading paragraph that measureBlocks drops as if at the top of a page. */
    private double leadingSpace(List<Block> blocks, Frame frame, String parent) {
        // Looks through a leading section to its first block; only a leading paragraph or heading
        // contributes space.
        if (blocks.isEmpty()) return 0;
        Block first = blocks.getFirst();
        String path = Paths.child(parent, 0, first);
        if (first instanceof Section section) return leadingSpace(section.blocks(), frame, path);
        if (!(first instanceof Paragraph || first instanceof Heading)) return 0;
        PreparedParagraph p = paragraph(first, frame, path);
        // With repeated space before, measureParagraph already counts the space, so nothing is
        // added twice.
        return p.style().repeatSpaceBefore() ? 0 : p.style().spaceBefore().toPoint();
    }

    // --- keep-with-next peek and measurement ---

    private boolean keepWithNext(Block block, Frame frame, String path) {
        // Checking the style prepares and caches the paragraph, which placement later reuses.
        return (block instanceof Paragraph || block instanceof Heading)
                && paragraph(block, frame, path).style().keepWithNext();
    }

    private double fullHeight(Block block, Frame frame, String path) {
        PreparedParagraph p = paragraph(block, frame, path);
        // Drops space before at the top of a page unless repeated, the same rule placeParagraph
        // uses, then adds all lines and the space after.
        return (page.atTop() && !p.style().repeatSpaceBefore()
                        ? 0
                        : p.style().spaceBefore().toPoint())
                + p.linesHeight(p.lines().size())
                + p.style().spaceAfter().toPoint();
    }

    /** Height of the first part of a block that has to share the page with a keep-with-next block. */
    private double firstPartHeight(Block block, Frame frame, String path) {
        // Paragraphs contribute their orphan lines, tables their placer's first part, graphics and
        // keep-together groups their whole height. A section contributes its first block unless it
        // breaks the page, in which case it needs no room here, and neither do page breaks or
        // spacers.
        return switch (block) {
            case Paragraph ignored -> paragraphFirstPart(block, frame, path);
            case Heading ignored -> paragraphFirstPart(block, frame, path);
            case Table table -> table(table, frame, path).firstPartHeight();
            case Image ignored -> graphic(block, frame, path).totalHeight();
            case Figure ignored -> graphic(block, frame, path).totalHeight();
            case KeepTogether keep -> keepHeight(keep, frame, path);
            case Section section ->
                !section.blocks().isEmpty() && !section.pageBreakBefore()
                        ? firstPartHeight(
                                section.blocks().getFirst(),
                                frame,
                                Paths.child(path, 0, section.blocks().getFirst()))
                        : 0;
            case PageBreak ignored -> 0;
            case Spacer ignored -> 0;
        };
    }

    private double paragraphFirstPart(Block block, Frame frame, String path) {
        PreparedParagraph p = paragraph(block, frame, path);
        // Space before always counts, since this block follows another one. For example, 6pt
        // before and orphans 2 with 12pt lines gives 30pt. Repeated space after is counted because
        // each chunk reserves it.
        return p.style().spaceBefore().toPoint()
                + p.linesHeight(Math.min(p.style().orphans(), p.lines().size()))
                + (p.style().repeatSpaceAfter() ? p.style().spaceAfter().toPoint() : 0);
    }

    /** Total height of the blocks laid out one after another without page breaks. */
    private double measureBlocks(List<Block> blocks, Frame frame, String parent) {
        // Sections add their children with no gap of their own; a page break adds nothing.
        double height = 0;
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            String path = Paths.child(parent, i, block);
            height += switch (block) {
                case Paragraph ignored -> measureParagraph(block, frame, path, i == 0);
                case Heading ignored -> measureParagraph(block, frame, path, i == 0);
                // Tables, graphics and keep-together groups each add the block gap, as place()
                // does after placing them.
                case Table table -> table(table, frame, path).measureMaterialized() + blockGap();
                case Image ignored -> graphic(block, frame, path).totalHeight() + blockGap();
                case Figure ignored -> graphic(block, frame, path).totalHeight() + blockGap();
                // Recursion restarts the index, so a section's first paragraph also drops its
                // space before.
                case Section section -> measureBlocks(section.blocks(), frame, path);
                case KeepTogether keep -> keepHeight(keep, frame, path) + blockGap();
                case Spacer spacer -> spacer.height().toPoint();
                case PageBreak ignored -> 0;
            };
        }
        return height;
    }

    private double measureParagraph(Block block, Frame frame, String path, boolean first) {
        PreparedParagraph p = paragraph(block, frame, path);
        // Only the first block of a list drops its space before, as if at the top of a page,
        // unless the style repeats it.
        return (first && !p.style().repeatSpaceBefore()
                        ? 0
                        : p.style().spaceBefore().toPoint())
                + p.linesHeight(p.lines().size())
                + p.style().spaceAfter().toPoint();
    }

    private TablePlacer table(Table table, Frame frame, String path) {
        // A placer created for a peek or measurement is the same one place() later uses and
        // closes; it is built with the frame and cursor of the first request.
        return tables.computeIfAbsent(
                table,
                t -> new TablePlacer(
                        table,
                        path,
                        frame,
                        page,
                        lineLayout,
                        graphics,
                        resolver,
                        diagnostics,
                        cancellationCheck));
    }

    /**
     * Closes placers that were never placed, for example after a failure.
     */
    private void closeTables(Throwable primary) {
        RuntimeException failure = null;
        for (TablePlacer placer : tables.values()) {
            try {
                placer.close();
            } catch (RuntimeException e) {
                // With a primary exception every close failure is suppressed into it; otherwise
                // the first failure is thrown with later ones suppressed into it.
                if (primary != null) primary.addSuppressed(e);
                else if (failure == null) failure = e;
                else failure.addSuppressed(e);
            }
        }
        // The map is cleared before throwing, so no placer is closed twice.
        tables.clear();
        if (failure != null) throw failure;
    }
}
