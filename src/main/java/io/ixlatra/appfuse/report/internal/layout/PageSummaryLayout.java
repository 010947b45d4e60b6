/*
 * Lays out the summary band drawn a gap below each page's body content. The constructor builds an
 * every-page and a last-page region. It then walks the body tree once and builds a pair of
 * variants for each Section that carries a last-page summary override, tracking the tallest
 * variant so the reserved height fits any of them. During pagination, sectionEnds records which
 * override-bearing section ends on which page. boxes then picks that section's variant, or the
 * default pair, and chooses between the two by whether the page is last, so sectionEnds must run
 * for a page before boxes does.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.PageRegion;
import io.ixlatra.appfuse.report.PageSummary;
import io.ixlatra.appfuse.report.internal.Paths;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.node.Block;
import io.ixlatra.appfuse.report.node.KeepTogether;
import io.ixlatra.appfuse.report.node.PageSummaryOverride;
import io.ixlatra.appfuse.report.node.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class PageSummaryLayout {
    private final PageSummary summary;
    private final RegionLayout regular, last;
    /**
     * Keyed by object identity, so two value-equal sections at different places keep separate
     * entries, and sectionEnds must receive the very Section instance seen during preparation.
     */
    private final Map<Section, Variants> overrides = new IdentityHashMap<>();
    /**
     * Maps a page number to the single section ending there, written by sectionEnds and read by
     * boxes.
     */
    private final Map<Integer, SectionEnd> endings = new HashMap<>();
    private final LayoutDiagnostics diagnostics;
    /**
     * Starts as the taller of the two default regions and only grows as override variants are
     * added.
     */
    private double maximumHeight;

    private record Variants(RegionLayout regular, RegionLayout last) {}
    private record SectionEnd(Variants variants, String path) {}

    PageSummaryLayout(PageSummary summary, List<Block> body, StyleResolver resolver,
                      LineLayout lines, LayoutDiagnostics diagnostics) {
        this.summary = summary; this.diagnostics = diagnostics;
        regular = new RegionLayout(summary.everyPage(), "pageSummary/everyPage", resolver, lines,
                diagnostics, summary.rule(), summary.style(), true);
        last = new RegionLayout(summary.lastPage(), "pageSummary/lastPage", resolver, lines,
                diagnostics, summary.rule(), summary.style(), true);
        maximumHeight = Math.max(regular.height(), last.height());
        prepare(body, "body", resolver, lines);
    }

    /**
     * Depth-first walk that builds each child's path from its parent path and index, descending
     * only into Section and KeepTogether children; other blocks are skipped.
     */
    private void prepare(List<Block> blocks, String parent, StyleResolver resolver, LineLayout lines) {
        for (int i=0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            String path = Paths.child(parent, i, block);
            if (block instanceof Section section) {
                // Sections without an override get no map entry.
                if (section.summaryLastPage() != null) {
                    PageSummaryOverride override = section.summaryLastPage();
                    // Both variants merge the same override, so its left or right content applies
                    // whether or not the section's last page is also the report's last page.
                    Variants variants = new Variants(
                            layout(merge(summary.everyPage(), override), path, resolver, lines),
                            layout(merge(summary.lastPage(), override), path, resolver, lines));
                    overrides.put(section, variants);
                    maximumHeight = Math.max(maximumHeight,
                            Math.max(variants.regular().height(), variants.last().height()));
                }
                // Nested sections are scanned too, so an inner section can carry its own override.
                prepare(section.blocks(), path, resolver, lines);
            } else if (block instanceof KeepTogether keep) prepare(keep.blocks(), path, resolver, lines);
        }
    }

    /**
     * The trailing true turns on cross-cell baseline alignment, and the "/summaryLastPage" suffix
     * makes diagnostics point at the override.
     */
    private RegionLayout layout(PageRegion region, String path, StyleResolver resolver, LineLayout lines) {
        return new RegionLayout(region, path + "/summaryLastPage", resolver, lines, diagnostics,
                summary.rule(), summary.style(), true, true);
    }

    /**
     * A non-null side of the override replaces the base side; the centre is always empty and the
     * region's own rule is off, so merged regions use a half-and-half split.
     */
    private static PageRegion merge(PageRegion base, PageSummaryOverride override) {
        return new PageRegion(override.left() == null ? base.left() : override.left(), List.of(),
                override.right() == null ? base.right() : override.right(), false);
    }

    boolean hasSectionOverrides() {return !overrides.isEmpty();}

    void sectionEnds(int page, Section section, String path) {
        SectionEnd ending = new SectionEnd(overrides.get(section), path);
        // putIfAbsent keeps the first section recorded for a page, and a second section ending on
        // that page fails naming both paths.
        SectionEnd previous = endings.putIfAbsent(page, ending);
        if (previous != null) throw diagnostics.fail("report.layout.section.summary-conflict",
                "Multiple sections with summary overrides end on page %d (%s and %s)".formatted(page, previous.path(), path), path);
    }

    /**
     * Takes the configured minimum or the measured need, whichever is larger; for example reserve
     * 20, gap 4, padding 2 and 2, tallest content 10 gives max(20, 18) = 20.
     */
    double reserveHeight() {
        return Math.max(summary.reserveHeight().toPoint(),
                summary.gap().toPoint() + summary.paddingTop().toPoint() + maximumHeight + summary.paddingBottom().toPoint());
    }

    boolean needsPageCount() {return regular.needsPageCount();}

    /**
     * True if any default or override variant uses section page fields, which tells the caller
     * whether it must supply section page values.
     */
    boolean needsSectionPages() {
        return regular.needsSectionPages() || last.needsSectionPages()
                || overrides.values().stream().anyMatch(v -> v.regular().needsSectionPages()
                || v.last().needsSectionPages());
    }

    List<Box> boxes(double contentEnd, Frame frame, int page, int total, int sectionPage,
                    int sectionCount, boolean lastPage) {
        // The rule sits on this top line, and the same value is passed on as the region's ruleY.
        double top = contentEnd + summary.gap().toPoint();
        ArrayList<Box> boxes = new ArrayList<>();
        if (summary.rule() != null && summary.rule().width().toPoint() > 0) {
            boxes.add(new Box.RuleBox(frame.x(), frame.x()+frame.width(), top, summary.rule()));
        }

        // A page where an override section ends takes that section's variants; otherwise the
        // default pair is used, and in both cases lastPage picks between last and regular.
        SectionEnd ending = endings.get(page);
        RegionLayout region = ending == null
                ? (lastPage ? last : regular)
                : (lastPage ? ending.variants().last() : ending.variants().regular());
        // A sectionPage below 1 means the page has no section numbering, so a region that uses
        // section fields fails, naming the summary or the override path.
        if (sectionPage < 1 && region.needsSectionPages()) throw diagnostics.fail(
                "report.layout.section.summary-outside-section",
                "Page %d uses section page fields in its summary but is not within a single top-level Section with pageBreakBefore=true".formatted(page),
                ending == null ? "pageSummary" : ending.path()+"/summaryLastPage");

        // The content frame is narrowed by left and right padding, and its top is pushed down by
        // the top padding.
        double left = summary.paddingLeft().toPoint();
        Frame inner = new Frame(frame.x()+left, frame.width()-left-summary.paddingRight().toPoint());
        boxes.addAll(region.boxes(top + summary.paddingTop().toPoint(), inner, page, total,
                sectionPage, sectionCount, top));
        return boxes;
    }
}
