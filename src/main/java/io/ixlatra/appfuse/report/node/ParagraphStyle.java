/*
 * Holds paragraph formatting in which every field is nullable and null means inherit. The shorter
 * constructors default the trailing fields to null. Each with-method copies the record and changes
 * one field. overlay merges a more specific style onto this one field by field, so several styles
 * can be layered.
 */
package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

/** Paragraph attributes. */
public record ParagraphStyle(TextStyle text, Align align,
        Double lineHeight, Length spaceBefore, Length spaceAfter, Length firstLineIndent,
        Boolean keepWithNext, Integer orphans, Integer widows, TextFlow textFlow,
        Boolean repeatSpaceBefore, Boolean repeatSpaceAfter) {
    /**
     * Leaves repeatSpaceAfter null, so it is inherited.
     */
    public ParagraphStyle(TextStyle text, Align align, Double lineHeight,
            Length spaceBefore, Length spaceAfter, Length firstLineIndent, Boolean keepWithNext,
            Integer orphans, Integer widows, TextFlow textFlow, Boolean repeatSpaceBefore) {
        this(text, align, lineHeight, spaceBefore, spaceAfter, firstLineIndent,
                keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, null);
    }

    /**
     * Delegates through the eleven-argument form, so textFlow, repeatSpaceBefore and
     * repeatSpaceAfter all end up null.
     */
    public ParagraphStyle(TextStyle text, Align align, Double lineHeight,
            Length spaceBefore, Length spaceAfter, Length firstLineIndent, Boolean keepWithNext,
            Integer orphans, Integer widows) {
        this(text, align, lineHeight, spaceBefore, spaceAfter, firstLineIndent, keepWithNext,
                orphans, widows, null, null);
    }

    /**
     * One shared instance serves every caller. With all twelve fields null, it contributes no
     * non-text field when used as an override.
     */
    private static final ParagraphStyle INHERIT =
            new ParagraphStyle(null, null, null, null, null, null, null, null, null);

    /** A style with all fields inherited (null). */
    public static ParagraphStyle inherit() {
        return INHERIT;
    }

    /**
     * Each with-method below copies all twelve fields and swaps in only the named one. Passing
     * null resets that field to inherit.
     */
    public ParagraphStyle withText(TextStyle t) {
        return new ParagraphStyle(t, align, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withAlign(Align a) {
        return new ParagraphStyle(text, a, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withLineHeight(Double lh) {
        return new ParagraphStyle(text, align, lh, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withSpaceBefore(Length l) {
        return new ParagraphStyle(text, align, lineHeight, l, spaceAfter,
                firstLineIndent, keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withSpaceAfter(Length l) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, l,
                firstLineIndent, keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withFirstLineIndent(Length l) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, spaceAfter,
                l, keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withKeepWithNext(Boolean b) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, b, orphans, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withOrphans(Integer n) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, n, widows, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withWidows(Integer n) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, orphans, n, textFlow, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withTextFlow(TextFlow tf) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, orphans, widows, tf, repeatSpaceBefore, repeatSpaceAfter);
    }

    public ParagraphStyle withRepeatSpaceBefore(Boolean b) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, orphans, widows, textFlow, b, repeatSpaceAfter);
    }

    public ParagraphStyle withRepeatSpaceAfter(Boolean b) {
        return new ParagraphStyle(text, align, lineHeight, spaceBefore, spaceAfter,
                firstLineIndent, keepWithNext, orphans, widows, textFlow, repeatSpaceBefore, b);
    }

    /** Returns a new style with fields resolved in the order of base &lt; override. Null fields are inherited (base is used). */
    public ParagraphStyle overlay(ParagraphStyle over) {
        // A null override returns this same instance, not a copy.
        if (over == null) {
            return this;
        }
        // Each non-text field takes the override when it is non-null and falls back to the base
        // otherwise. For example, a base with align CENTER and lineHeight 1.2, overlaid by a style
        // with align null and lineHeight 1.5, gives CENTER with 1.5. Text styles are handed to the
        // base text's own overlay instead of being replaced. When the base has no text style, the
        // override's text is used as it is, even if it is null. A field that is null on both sides
        // stays null.
        return new ParagraphStyle(
                text == null ? over.text : text.overlay(over.text),
                over.align != null ? over.align : align,
                over.lineHeight != null ? over.lineHeight : lineHeight,
                over.spaceBefore != null ? over.spaceBefore : spaceBefore,
                over.spaceAfter != null ? over.spaceAfter : spaceAfter,
                over.firstLineIndent != null ? over.firstLineIndent : firstLineIndent,
                over.keepWithNext != null ? over.keepWithNext : keepWithNext,
                over.orphans != null ? over.orphans : orphans,
                over.widows != null ? over.widows : widows,
                over.textFlow != null ? over.textFlow : textFlow,
                over.repeatSpaceBefore != null ? over.repeatSpaceBefore : repeatSpaceBefore,
                over.repeatSpaceAfter != null ? over.repeatSpaceAfter : repeatSpaceAfter);
    }
}
