/*
 * Lays out a three-cell band (left, centre, right) of inline content in which each cell may hold
 * several lines split at line breaks. Page-number fields are replaced by their numbers as text.
 * The constructor measures height once, using 1 for every page field. boxes lays each line out on
 * a single unwrapped line, fits it to its cell and places it flush left, centred or flush right.
 * With alignBaselines, lines in the same row across cells share one baseline and one row height.
 * strictWidth turns an overflowing line into a failure instead of a truncation and zeroes the
 * first-line indent.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.PageRegion;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.LineBreak;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.PageCount;
import io.ixlatra.appfuse.report.node.PageNumber;
import io.ixlatra.appfuse.report.node.ParagraphStyle;
import io.ixlatra.appfuse.report.node.SectionPageCount;
import io.ixlatra.appfuse.report.node.SectionPageNumber;
import io.ixlatra.appfuse.report.node.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class RegionLayout {
    static final double GAP = 6;
    /**
     * Indexed by cell position and appended to the region name in diagnostic locations.
     */
    private static final String[] CELL_NAMES = {"left", "center", "right"};
    private final PageRegion region;
    private final String name;
    private final LineLayout lineLayout;
    private final StyleResolver.ResolvedParagraph paragraph;
    private final LayoutDiagnostics diagnostics;
    private final LineStyle ruleStyle;
    private final double height;
    /**
     * strictWidth makes an overflowing line fail rather than be truncated; alignBaselines makes
     * each row share the tallest ascent and descent across the three cells.
     */
    private final boolean strictWidth, alignBaselines;

    /**
     * Shorthand for an inherited paragraph style, truncation on overflow and per-cell line
     * heights.
     */
    RegionLayout(PageRegion region, String name, StyleResolver resolver,
                 LineLayout lineLayout, LayoutDiagnostics diagnostics, LineStyle ruleStyle) {
        this(region, name, resolver, lineLayout, diagnostics, ruleStyle, null, false);
    }

    RegionLayout(PageRegion region, String name, StyleResolver resolver,
                 LineLayout lineLayout, LayoutDiagnostics diagnostics,
                 LineStyle ruleStyle, ParagraphStyle style, boolean strictWidth) {
        this(region, name, resolver, lineLayout, diagnostics, ruleStyle, style, strictWidth, false);
    }

    RegionLayout(PageRegion region, String name, StyleResolver resolver,
                 LineLayout lineLayout, LayoutDiagnostics diagnostics,
                 LineStyle ruleStyle, ParagraphStyle style, boolean strictWidth,
                 boolean alignBaselines) {
        this.region = region; this.ruleStyle = ruleStyle; this.name = name;
        this.lineLayout = lineLayout; this.strictWidth = strictWidth;
        this.alignBaselines = alignBaselines;
        this.diagnostics=diagnostics;
        // Alignment is forced left because each cell's horizontal position is computed in boxes
        // from the measured line width.
        ParagraphStyle regionStyle = (style == null ? ParagraphStyle.inherit() : style)
                .withAlign(Align.LEFT);
        if (strictWidth)
            regionStyle = regionStyle.withFirstLineIndent(Length.ofPoint(0));
        paragraph = resolver.paragraph(regionStyle);
        // Without baseline alignment, height is the tallest cell, each cell being the sum of its
        // line heights.
        double h = 0;
        for (List<Inline> cell : cells()) {
            double cellHeight = 0;
            // Page fields become "1" here; sectionField accepts 1, so measuring never fails on
            // section fields.
            for (List<Inline> line : lines(cell, 1, 1, 1, 1))
                cellHeight += layoutLine(line).height();
            h = Math.max(h, cellHeight);
        }
        // With baseline alignment, height is the sum of the shared row heights, which can exceed
        // any single cell; for example, lines with baseline 8 and height 10 and with baseline 6
        // and height 12 make a row of 8 + max(2, 6) = 14.
        height = alignBaselines
                ? metrics(preparedCells(1, 1, 1, 1)).stream().mapToDouble(RowMetrics::height).sum() : h;
    }

    double height() {return height;}
    boolean needsPageCount() {
        return cells().stream().flatMap(Collection::stream).anyMatch(PageCount.class::isInstance);
    }
    boolean needsSectionPages() {
        return cells().stream().flatMap(Collection::stream).anyMatch(
                inline -> inline instanceof SectionPageNumber || inline instanceof SectionPageCount);
    }

    /**
     * Passes 0 for the section fields, so a region containing a section page field throws
     * IllegalStateException from sectionField.
     */
    List<Box> boxes(double top, Frame frame, int page, int pageCount, double ruleY) {
        return boxes(top, frame, page, pageCount, 0, 0, ruleY);
    }

    List<Box> boxes(double top, Frame frame, int page, int pageCount, int sectionPage,
                    int sectionCount, double ruleY) {
        ArrayList<Box> boxes = new ArrayList<>();
        List<List<Inline>> cells = cells();
        // An empty centre splits the width in half between left and right; for example, width 300
        // gives 150, 0, 150, and otherwise 100 each.
        boolean centerEmpty = cells.get(1).isEmpty();
        double third = frame.width()/3;
        double[] widths = centerEmpty
                ? new double[] {frame.width()/2, 0, frame.width()/2}
                : new double[] {third, third, third};
        double[] starts = {frame.x(), frame.x()+widths[0], frame.x()+widths[0]+widths[1]};
        // Computed once per call with the real page values, so the shared row metrics match the
        // lines that are drawn.
        List<List<LineLayout.Line>> prepared = alignBaselines
                ? preparedCells(page, pageCount, sectionPage, sectionCount) : null;
        List<RowMetrics> metrics = alignBaselines ? metrics(prepared) : List.of();
        for (int c=0; c < 3; c++) {
            if (widths[c] <= 0) continue;
            double y = top;
            int row = 0;
            // row indexes prepared because both come from lines with the same arguments and
            // therefore have the same count.
            for (List<Inline> inlines : lines(cells.get(c), page, pageCount, sectionPage, sectionCount)) {
                LineLayout.Line line = truncate(alignBaselines ? prepared.get(c).get(row) : layoutLine(inlines),
                        widths[c], name + "/" + CELL_NAMES[c]);
                double baseline = alignBaselines ? metrics.get(row).baseline() : line.baseline();
                // Centre lines are centred in their cell and right lines end at the cell edge; for
                // example, a 40-wide line in a 100-wide centre cell starts 30 points in.
                double x = switch (c) {
                    case 1 -> starts[c] + (widths[c] - line.width()) / 2;
                    case 2 -> starts[c] + widths[c] - line.width();
                    default -> starts[c];
                };
                for (LineLayout.Placed item : line.items()) {
                    boxes.add(new Box.TextBox(x+item.x(), y+baseline, item.segment().font(),
                            item.size(), item.color(), item.segment().oblique(), item.segment().text()));
                }
                // Each line advances by the shared row height when aligning baselines, otherwise
                // by its own height.
                y += alignBaselines ? metrics.get(row).height() : line.height(); row++;
            }
        }
        // The rule spans the whole frame at the caller-given ruleY, not at this region's top.
        if (region.rule()) boxes.add(new Box.RuleBox(
                frame.x(), frame.x()+frame.width(), ruleY, ruleStyle));
        return boxes;
    }

    private record RowMetrics(double baseline, double height) {}
    private List<List<LineLayout.Line>> preparedCells(int page, int pageCount,
                                                      int sectionPage, int sectionCount) {
        return cells().stream().map(cell -> lines(cell, page, pageCount, sectionPage, sectionCount)
                .stream().map(this::layoutLine).toList()).toList();
    }
    /**
     * The row count is the longest cell's line count, and a cell with fewer lines simply adds
     * nothing to the later rows; no cells or no lines yield an empty list.
     */
    private static List<RowMetrics> metrics(List<List<LineLayout.Line>> cells) {
        ArrayList<RowMetrics> result = new ArrayList<>();
        int count = cells.stream().mapToInt(List::size).max().orElse(0);
        for (int row=0; row < count; row++) {
            double baseline = 0, below = 0;
            for (List<LineLayout.Line> cell : cells) {
                if (row >= cell.size()) continue;
                LineLayout.Line line = cell.get(row);
                baseline = Math.max(baseline, line.baseline());
                below = Math.max(below, line.height() - line.baseline());
            }
            result.add(new RowMetrics(baseline, baseline + below));
        }
        return result;
    }

    /**
     * Order is fixed as left, centre, right, matching CELL_NAMES and the width arrays.
     */
    private List<List<Inline>> cells() {return List.of(region.left(), region.center(), region.right());}

    /**
     * An empty cell has no lines; otherwise there is one line more than the number of LineBreaks,
     * so a trailing break adds an empty last line. For example, [Text a, LineBreak, PageNumber] on
     * page 7 gives [[a], ["7"]].
     */
    private static List<List<Inline>> lines(List<Inline> cell, int page, int pageCount,
                                            int sectionPage, int sectionCount) {
        ArrayList<List<Inline>> lines = new ArrayList<>();
        if (cell.isEmpty()) return lines;
        ArrayList<Inline> current = new ArrayList<>();
        for (Inline inline : cell) switch (inline) {
            case LineBreak ignored -> { lines.add(current); current = new ArrayList<>(); }
            case PageNumber ignored -> current.add(Text.of(String.valueOf(page)));
            case PageCount ignored -> current.add(Text.of(String.valueOf(pageCount)));
            case SectionPageNumber ignored -> current.add(Text.of(String.valueOf(sectionField(sectionPage))));
            case SectionPageCount ignored -> current.add(Text.of(String.valueOf(sectionField(sectionCount))));
            case Text text -> current.add(text);
        }
        lines.add(current);
        return lines;
    }

    /**
     * Rejects section values below 1, which callers pass when the page has no section numbering.
     */
    private static int sectionField(int value) {
        if (value < 1) throw new IllegalStateException(
                "Section field outside a top-level page-break section");
        return value;
    }

    /**
     * Lays out in a width so large that the inlines stay on one line, and keeps only the first
     * line.
     */
    private LineLayout.Line layoutLine(List<Inline> inlines) {
        return lineLayout.layout(inlines, paragraph, Double.MAX_VALUE / 4, name).getFirst();
    }

    /**
     * Returns a line that fits unchanged; otherwise strict mode fails. Non-strict mode warns and
     * keeps leading items up to the first one whose right edge passes the cell width. For example,
     * width 100 with item ends 40, 90 and 130 keeps two items with width 90; height and baseline
     * are kept.
     */
    private LineLayout.Line truncate(LineLayout.Line line, double width, String location) {
        if (Geometry.fits(line.width(), width)) return line;
        if (strictWidth) throw diagnostics.fail("report.layout.no-space",
                "Page summary line is wider than its cell", location);
        diagnostics.warn("report.layout.region-truncated",
                "Page region line is wider than its cell and was truncated", location);
        ArrayList<LineLayout.Placed> kept = new ArrayList<>();
        double used = 0;
        for (LineLayout.Placed item : line.items()) {
            double end = item.x() + item.segment().width();
            if (!Geometry.fits(end, width)) break;
            kept.add(item); used = end;
        }
        return new LineLayout.Line(line.height(), line.baseline(), used, kept);
    }
}
