/*
 * Turns partial style overlays into concrete resolved records for paragraphs, headings, inline
 * text, tables and table cells. The constructor builds one paragraph base by laying the document
 * paragraph's own text settings over the document text style. Paragraph, heading and cell
 * resolution all start from that base, and each call stacks overlays in a fixed order with the
 * node's own style applied last. The text method turns an already resolved paragraph's text back
 * into a TextStyle so inline styles can overlay it. Optional Boolean flags become false unless
 * they are explicitly TRUE.
 */
package io.ixlatra.appfuse.report.internal;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.CellBorders;
import io.ixlatra.appfuse.report.node.DocumentStyles;
import io.ixlatra.appfuse.report.node.FontWeight;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.ParagraphStyle;
import io.ixlatra.appfuse.report.node.ReportColor;
import io.ixlatra.appfuse.report.node.RowRole;
import io.ixlatra.appfuse.report.node.TableStyle;
import io.ixlatra.appfuse.report.node.TextFlow;
import io.ixlatra.appfuse.report.node.TextStyle;

/** Overlays document-level styles with node styles into fully resolved values. */
public final class StyleResolver {
    /**
     * Zero spacing that cellParagraph forces on space before and after, so cell text gets no
     * paragraph gaps unless the node sets them.
     */
    private static final Length ZERO = Length.ofPoint(0);
    private final DocumentStyles styles;
    private final ParagraphStyle paragraphBase;

    public StyleResolver(DocumentStyles styles) {
        this.styles = styles;
        // Computed once and shared by paragraph, heading and cellParagraph, so later changes to
        // the DocumentStyles object are not seen here.
        paragraphBase = styles.paragraph().withText(styles.text().overlay(styles.paragraph().text()));
    }

    public record ResolvedText(
            String fontFamily, Length size, FontWeight weight, boolean italic, ReportColor color) {}

    public record ResolvedParagraph(
            ResolvedText text,
            Align align,
            double lineHeight,
            Length spaceBefore,
            Length spaceAfter,
            Length firstLineIndent,
            boolean keepWithNext,
            int orphans,
            int widows,
            TextFlow textFlow,
            boolean repeatSpaceBefore,
            boolean repeatSpaceAfter) {}

    public record ResolvedTable(
            ResolvedText text,
            ReportColor headerFill,
            ReportColor groupFill,
            ReportColor totalFill,
            LineStyle rule,
            Length cellPadding,
            String continuationLabel,
            CellBorders cellBorders,
            LineStyle pageBottomRule,
            boolean pageBottomRuleOnContinuationOnly) {}

    public ResolvedParagraph paragraph(ParagraphStyle node) {
        return resolve(paragraphBase.overlay(node));
    }

    public ResolvedParagraph heading(int level, ParagraphStyle node) {
        // Layers stack as base, then the heading style looked up by level, then the node. Any
        // setting the node gives takes part in the last overlay.
        return resolve(paragraphBase.overlay(styles.headings().get(level)).overlay(node));
    }

    public ResolvedText text(ResolvedParagraph paragraph, TextStyle inline) {
        // Rebuilds a TextStyle from the resolved paragraph's values, so every field starts out set
        // and the inline style only replaces what it carries.
        TextStyle base = new TextStyle(
                paragraph.text().fontFamily(),
                paragraph.text().size(),
                paragraph.text().weight(),
                paragraph.text().italic(),
                paragraph.text().color());
        return resolve(base.overlay(inline));
    }

    public ResolvedTable table(TableStyle node) {
        // Same layering as paragraphBase, but for table text, and rebuilt on every call rather
        // than cached.
        TableStyle base = styles.table().withText(styles.text().overlay(styles.table().text()));
        TableStyle merged = base.overlay(node);
        // A null pageBottomRuleOnContinuationOnly resolves to false.
        return new ResolvedTable(
                resolve(merged.text()),
                merged.headerFill(),
                merged.groupFill(),
                merged.totalFill(),
                merged.rule(),
                merged.cellPadding(),
                merged.continuationLabel(),
                merged.cellBorders(),
                merged.pageBottomRule(),
                Boolean.TRUE.equals(merged.pageBottomRuleOnContinuationOnly()));
    }

    public ResolvedParagraph cellParagraph(
            ResolvedTable table,
            RowRole role,
            boolean header,
            Align columnAlign,
            Align cellAlign,
            ParagraphStyle node) {
        // Copies the resolved table text back into a TextStyle so it can be weighted per row and
        // overlaid.
        TextStyle tableText =
                new TextStyle(
                        table.text().fontFamily(),
                        table.text().size(),
                        table.text().weight(),
                        table.text().italic(),
                        table.text().color());
        // Only detail rows outside the header keep the table's weight. Header cells and every
        // other row role, such as group or total rows, are forced to bold.
        TextStyle roleText =
                !header && role == RowRole.DETAIL ? tableText : tableText.withWeight(FontWeight.BOLD);
        // The column alignment is set first and the cell alignment is overlaid through an inherit
        // style, so a cell alignment wins where it is given. Spacing is zeroed before the node
        // style goes on last.
        ParagraphStyle base =
                paragraphBase
                        .withText(roleText)
                        .withAlign(columnAlign)
                        .withSpaceBefore(ZERO)
                        .withSpaceAfter(ZERO)
                        .overlay(ParagraphStyle.inherit().withAlign(cellAlign));
        return resolve(base.overlay(node));
    }

    /**
     * Boolean.TRUE.equals turns a null repeat flag into false.
     */
    private static ResolvedParagraph resolve(ParagraphStyle p) {
        return new ResolvedParagraph(
                resolve(p.text()),
                p.align(),
                p.lineHeight(),
                p.spaceBefore(),
                p.spaceAfter(),
                p.firstLineIndent(),
                p.keepWithNext(),
                p.orphans(),
                p.widows(),
                p.textFlow(),
                Boolean.TRUE.equals(p.repeatSpaceBefore()),
                Boolean.TRUE.equals(p.repeatSpaceAfter()));
    }

    private static ResolvedText resolve(TextStyle t) {
        return new ResolvedText(t.fontFamily(), t.size(), t.weight(), t.italic(), t.color());
    }
}
