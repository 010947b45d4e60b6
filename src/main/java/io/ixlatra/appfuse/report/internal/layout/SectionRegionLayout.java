/*
 * Lays out a section-level page region, which either holds blocks or three inline cells. Blocks
 * are laid out once in the constructor as a fragment and shifted into place for each page. Inline
 * cells are re-laid out on every call, with page fields replaced by their numbers. Height is fixed
 * at construction; for inline content it assumes every page field is the widest digit repeated
 * pageNumberDigits times. boxes then fails rather than truncates when content exceeds that height
 * or a cell's width. A rule, if set, goes half the gap below a header or half the gap above a
 * footer.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.ReportDocument;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.PageCount;
import io.ixlatra.appfuse.report.node.PageNumber;
import io.ixlatra.appfuse.report.node.ParagraphStyle;
import io.ixlatra.appfuse.report.node.SectionPageCount;
import io.ixlatra.appfuse.report.node.SectionPageNumber;
import io.ixlatra.appfuse.report.node.SectionPageRegion;
import io.ixlatra.appfuse.report.node.Text;

import java.util.ArrayList;
import java.util.List;

final class SectionRegionLayout {
    private final SectionPageRegion region;
    private final LineLayout layout;
    private final StyleResolver.ResolvedParagraph style;
    private final LayoutDiagnostics diagnostics;
    private final String path;
    /**
     * Cell widths come from the frame given to the constructor and are reused by boxes whatever
     * frame it receives.
     */
    private final double[] widths;
    private final double height;
    private final List<Box> blockBoxes;

    SectionRegionLayout(SectionPageRegion region, Frame frame, String path, StyleResolver resolver,
                        LineLayout layout, LayoutDiagnostics diagnostics, ReportDocument document,
                        TextMeasurer measurer, ImageInspector images, Runnable cancellationCheck) {
        this.region = region; this.layout = layout; this.diagnostics = diagnostics; this.path = path;
        // First-line indent is zeroed and alignment forced left, because cell placement is
        // computed in boxes.
        ParagraphStyle override = region.style() == null ? ParagraphStyle.inherit() : region.style();
        style = resolver.paragraph(override.withAlign(Align.LEFT)
                .withFirstLineIndent(Length.ofPoint(0)));
        widths = region.center().isEmpty() ? new double[]{frame.width()/2, 0, frame.width()/2}
                : new double[]{frame.width()/3, frame.width()/3, frame.width()/3};
        // Block mode: height is the fragment height plus vertical padding, but at least
        // reserveHeight, and the early return skips the digit measurement.
        if (!region.blocks().isEmpty()) {
            LayoutEngine.Fragment fragment = LayoutEngine.fragment(region.blocks(), document,
                    frame.width(), measurer, images, diagnostics, cancellationCheck, path + "/blocks");
            blockBoxes = fragment.boxes();
            height = Math.max(region.reserveHeight().toPoint(),
                    fragment.height() + region.paddingTop().toPoint() + region.paddingBottom().toPoint());
            return;
        }
        blockBoxes = List.of();
        // Finds the widest digit in this style; only a strictly wider digit replaces the current
        // one, so on a tie the lower digit stays.
        String widest = "0"; double maxWidth = 0;
        for (int digit=0; digit <= 9; digit++) {
            String text = String.valueOf(digit);
            double width = layout.layout(List.of(Text.of(text)), style, Double.MAX_VALUE / 4, path)
                    .getFirst().width();
            if (width > maxWidth) {maxWidth = width; widest = text;}
        }
        // Each page field is measured as the widest digit repeated pageNumberDigits times, for
        // example "888" for 3 digits. Cells are laid out bounded to their widths, so wrapped lines
        // count, and the tallest cell wins.
        double measured = 0;
        for (int side=0; side < 3; side++) {
            measured = Math.max(measured, lines(side, 0, 0, 0, 0,
                    widest.repeat(region.pageNumberDigits())).stream()
                    .mapToDouble(LineLayout.Line::height).sum());
        }
        height = Math.max(region.reserveHeight().toPoint(),
                measured + region.paddingTop().toPoint() + region.paddingBottom().toPoint());
    }

    double height() {return height;}
    double gap() {return region.gap().toPoint();}

    List<Box> boxes(double top, Frame frame, int page, int total, int sectionPage,
                    int sectionTotal, boolean header) {
        ArrayList<Box> result = new ArrayList<>();
        if (!region.blocks().isEmpty()) {
            // Fragment boxes are shifted by this call's frame x and by top plus the top padding.
            double offset = top + region.paddingTop().toPoint();
            for (Box box : blockBoxes) result.add(translate(box, frame.x(), offset));
        }
        double start = frame.x();
        // The loop condition skips inline cells entirely when the region holds blocks.
        for (int side=0; side < 3 && region.blocks().isEmpty(); side++) {
            double y = top + region.paddingTop().toPoint();
            for (LineLayout.Line line : lines(side, page, total, sectionPage, sectionTotal, null)) {
                // Each line, plus the bottom padding, must end within top + height.
                if (!Geometry.fits(y+line.height()+region.paddingBottom().toPoint(), top+height))
                    throw diagnostics.fail("report.layout.no-space",
                            "Section page region exceeds its reserved height", path);
                // Lines are already laid out bounded to the cell width, so one that still does not
                // fit fails here.
                if (!Geometry.fits(line.width(), widths[side]))
                    throw diagnostics.fail("report.layout.no-space",
                            "A glyph is wider than its section region cell", path);
                double x = start + switch (side) {
                    case 1 -> (widths[side]-line.width())/2;
                    case 2 -> widths[side]-line.width();
                    default -> 0;
                };
                for (LineLayout.Placed item : line.items()) result.add(new Box.TextBox(
                        x+item.x(), y+line.baseline(), item.segment().font(), item.size(),
                        item.color(), item.segment().oblique(), item.segment().text()));
                y += line.height();
            }
            // start advances by each cell's width, including the zero width of an empty centre.
            start += widths[side];
        }
        if (region.rule() != null && region.rule().width().toPoint() > 0) {
            // For example, with top 700, height 20 and gap 8, a header's rule goes at 724 and a
            // footer's at 696.
            double ruleY = header ? top+height+gap()/2 : top-gap()/2;
            result.add(new Box.RuleBox(frame.x(), frame.x()+frame.width(), ruleY, region.rule()));
        }
        return result;
    }

    /**
     * Moves only positions and keeps sizes; RuleBox and BorderBox shift both x ends.
     */
    private static Box translate(Box box, double x, double y) {
        return switch (box) {
            case Box.TextBox b -> new Box.TextBox(b.x()+x, b.baseline()+y, b.font(), b.size(),
                    b.color(), b.oblique(), b.text());
            case Box.RectBox b -> new Box.RectBox(b.x()+x, b.y()+y, b.width(), b.height(), b.fill(), b.stroke());
            case Box.RuleBox b -> new Box.RuleBox(b.x1()+x, b.x2()+x, b.y()+y, b.style());
            case Box.BorderBox b -> new Box.BorderBox(b.x1()+x, b.y1()+y, b.x2()+x, b.y2()+y, b.style());
            case Box.ImageBox b -> new Box.ImageBox(b.x()+x, b.y()+y, b.width(), b.height(), b.data());
            case Box.FigureBox b -> new Box.FigureBox(b.x()+x, b.y()+y, b.width(), b.height(), b.scene());
        };
    }

    /**
     * A non-null reserve is used only while measuring and replaces every page field. Otherwise the
     * real value must fit the digit reservation; for example, 2 digits with page 100 fails.
     */
    private Text pageText(int value, String reserve) {
        if (reserve != null) return Text.of(reserve);
        String text = String.valueOf(value);
        if (text.length() > region.pageNumberDigits()) throw diagnostics.fail(
                "report.layout.no-space", "Page number exceeds the configured digit reservation", path);
        return Text.of(text);
    }

    private List<LineLayout.Line> lines(int side, int page, int total, int sectionPage,
                                        int sectionTotal, String reserve) {
        List<Inline> content = switch (side) {
            case 0 -> region.left();
            case 1 -> region.center();
            default -> region.right();
        };
        // Side 0 is left, 1 is centre, and any other value is right; an empty cell gives no lines.
        if (content.isEmpty()) return List.of();
        List<Inline> inlines = content.stream().map(inline -> switch (inline) {
            case PageNumber ignored -> pageText(page, reserve);
            case PageCount ignored -> pageText(total, reserve);
            case SectionPageNumber ignored -> pageText(sectionPage, reserve);
            case SectionPageCount ignored -> pageText(sectionTotal, reserve);
            default -> inline;
        }).toList();
        // Bounded to the cell width, with the side index appended to the diagnostic path.
        return layout.layoutBounded(inlines, style, widths[side], path + "/" + side);
    }
}
