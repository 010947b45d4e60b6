/*
 * Breaks a paragraph's inline runs into positioned lines for a given width. segments turns each
 * Text run into measured units (words, single wide characters and single spaces), with null
 * marking an explicit break. layout fills lines greedily, splitting oversized units, hanging
 * closing punctuation and carrying opening brackets down. build trims trailing spaces, computes
 * height and baseline and places each measured segment by alignment. Paragraphs with a text flow
 * go to FlowLineLayout, and the bounded variant turns off hanging and fails on any line wider than
 * the region.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.LineBreak;
import io.ixlatra.appfuse.report.node.PageCount;
import io.ixlatra.appfuse.report.node.PageNumber;
import io.ixlatra.appfuse.report.node.ReportColor;
import io.ixlatra.appfuse.report.node.SectionPageCount;
import io.ixlatra.appfuse.report.node.SectionPageNumber;
import io.ixlatra.appfuse.report.node.Text;

import java.util.List;

final class LineLayout {

    /**
     * Single-character units in this set may not begin a line; with hanging on they stay on the
     * line they overflow.
     */
    private static final String NO_LINE_START = "，。、；：！？）」』】〉》”’,.;:!?)]}%·…—～";
    /**
     * Single-character units in this set may not end a line; they move down with the unit that
     * follows them.
     */
    private static final String NO_LINE_END = "（「『【〈《“‘([{";

    private static final int IDEOGRAPHIC_SPACE = 0x3000;

    /**
     * Fraction of the line's largest font size placed above the baseline in build; at size 10 that
     * is 8 points.
     */
    static final double ASCENT = 0.80;

    private final StyleResolver resolver;
    private final TextMeasurer measurer;
    private final LayoutDiagnostics diagnostics;
    /**
     * Hanging mode for the four-argument layout entry point; layoutBounded ignores it and passes
     * false.
     */
    private final boolean defaultHanging;

    LineLayout(StyleResolver resolver, TextMeasurer measurer, LayoutDiagnostics diagnostics) {
        this(resolver, measurer, diagnostics, true);
    }

    LineLayout(
            StyleResolver resolver,
            TextMeasurer measurer,
            LayoutDiagnostics diagnostics,
            boolean hanging) {
        this.defaultHanging = hanging;
        this.resolver = resolver;
        this.measurer = measurer;
        this.diagnostics = diagnostics;
    }

    /**
     * One measured segment with its font size, color and x offset from the line's left edge,
     * indent and alignment offset included.
     */
    record Placed(TextMeasurer.Segment segment, double size, ReportColor color, double x) {
    }

    /**
     * baseline is measured from the line's top; width is the trimmed content width, or the full
     * available width for a stretched justified line.
     */
    record Line(double height, double baseline, double width, List<Placed> items) {

        boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /**
     * Smallest piece moved between lines; space is true only for units that units() produced from
     * breaking whitespace.
     */
    private record Unit(
            String text, StyleResolver.ResolvedText style, boolean space, TextMeasurer.Measured measured) {

        double width() {
            return measured.width();
        }
    }

    List<Line> layout(List<Inline> inlines, StyleResolver.ResolvedParagraph paragraph, double width, String location) {
            return layout(inlines, paragraph, width, location, defaultHanging);
    }

    /**
     * Without hanging nothing is allowed to overflow, so any line still wider than the region
     * makes layout fail.
     */
    List<Line> layoutBounded(List<Inline> inlines, StyleResolver.ResolvedParagraph paragraph, double width, String location) {
            return layout(inlines, paragraph, width, location, false);
    }

    private List<Line> layout(
            List<Inline> inlines,
            StyleResolver.ResolvedParagraph paragraph,
            double width,
            String location,
            boolean hanging) {
        if (paragraph.textFlow() != null) {
            return new FlowLineLayout(resolver, measurer, diagnostics).layout(
                    inlines, paragraph, width, location, hanging);
        }
        java.util.ArrayList<Line> lines = new java.util.ArrayList<>();
        java.util.ArrayList<Unit> current = new java.util.ArrayList<>();
        double lineWidth = 0;
        // The indent narrows only the first output line; first turns false as soon as any line is
        // emitted.
        double indent = paragraph.firstLineIndent().toPoint();
        boolean first = true;
        for (List<Unit> segment : segments(inlines, paragraph, location)) {
            // A null segment is an explicit break: the line is emitted even when empty, unwrapped
            // so justification does not stretch it.
            if (segment == null) {
                lines.add(build(current, paragraph, width, first ? indent : 0, false));
                current.clear();
                lineWidth = 0;
                first = false;
                continue;
            }
            for (Unit unit : segment) {
                double available = width - (first ? indent : 0);
                // Spaces are dropped at a line start, so a wrapped line never begins with one.
                if (unit.space() && current.isEmpty()) {
                    continue;
                }
                // The tolerance lets a unit that fills the remaining width exactly, up to
                // rounding, still fit.
                if (lineWidth + unit.width() <= available + 0.000001) {
                    current.add(unit);
                    lineWidth += unit.width();
                    continue;
                }
                // An overflowing space ends the line and is discarded instead of starting the next
                // one.
                if (unit.space()) {
                    lines.add(build(current, paragraph, width, first ? indent : 0, true));
                    current.clear();
                    lineWidth = 0;
                    first = false;
                    continue;
                }
                // A closing mark that does not fit is kept on the current line anyway, so that
                // line may run past the width, and the line closes after it.
                if (hanging && isNoLineStart(unit) && !current.isEmpty()) {
                    current.add(unit);
                    lines.add(build(current, paragraph, width, first ? indent : 0, true));
                    current.clear();
                    lineWidth = 0;
                    first = false;
                    continue;
                }
                // Only a unit wider than a whole empty line is split; narrower units simply move
                // to the next line.
                if (unit.width() > available + 0.000001) {
                    diagnostics.warn(
                            "report.layout.forced-break",
                            "Unbreakable text wider than the line was broken",
                            location);
                    for (Unit piece : split(unit, location)) {
                        // Recomputed per piece because first can turn false inside this loop. A
                        // piece too wide even for an empty line is still added, so the bounded
                        // check below catches it.
                        double avail = width - (first ? indent : 0);
                        if (lineWidth + piece.width() > avail + 0.000001 && !current.isEmpty()) {
                            lines.add(build(current, paragraph, width, first ? indent : 0, true));
                            current.clear();
                            lineWidth = 0;
                            first = false;
                        }
                        current.add(piece);
                        lineWidth += piece.width();
                    }
                    continue;
                }
                // Opening brackets cannot end a line; carry them over to the next
                // line together with the unit that follows them.
                java.util.ArrayList<Unit> carried = new java.util.ArrayList<>();
                // Example: current ["foo", " ", "（"] with an overflowing "bar" emits "foo" (build
                // trims the space) and starts the next line as ["（", "bar"].
                while (!current.isEmpty() && isNoLineEnd(current.getLast())) {
                    carried.addFirst(current.removeLast());
                }
                // If every unit on the line is such a bracket, nothing is emitted and all of them
                // move down.
                if (!current.isEmpty()) {
                    lines.add(build(current, paragraph, width, first ? indent : 0, true));
                    first = false;
                }
                current.clear();
                current.addAll(carried);
                current.add(unit);
                // Recounted because the new line starts with the carried units plus this one.
                lineWidth = 0;
                for (Unit u : current) {
                    lineWidth += u.width();
                }
            }
        }
        // An empty paragraph still yields one empty line, so it takes up a line of height.
        if (!current.isEmpty() || lines.isEmpty()) {
            lines.add(build(current, paragraph, width, first ? indent : 0, false));
        }
        // The first line is checked together with its indent, since Line.width excludes it.
        if (!hanging) {
            for (int i = 0; i < lines.size(); i++) {
                if (!Geometry.fits(lines.get(i).width() + (i == 0 ? indent : 0), width)) {
                    throw diagnostics.fail("report.layout.no-space", "A glyph exceeds the bounded region width", location);
                }
            }
        }
        return lines;
    }

    private List<List<Unit>> segments(
            List<Inline> inlines,
            StyleResolver.ResolvedParagraph paragraph,
            String location) {
        // Each Text run gives one list of units sharing one resolved style; a LineBreak adds the
        // null entry layout reads as a break.
        java.util.ArrayList<List<Unit>> result = new java.util.ArrayList<>();
        for (Inline inline : inlines) {
            switch (inline) {
                case Text text -> {
                    StyleResolver.ResolvedText style = resolver.text(paragraph, text.style());
                    java.util.ArrayList<Unit> units = new java.util.ArrayList<>();
                    for (String piece : units(text.content())) {
                        units.add(new Unit(piece, style, piece.equals(" "), measurer.measure(piece, style, location)));
                    }
                    result.add(units);
                }
                case LineBreak ignored -> result.add(null);
                // Page number fields produce no units here.
                case PageNumber ignored -> {
                }
                case PageCount ignored -> {
                }
                case SectionPageNumber ignored -> {
                }
                case SectionPageCount ignored -> {
                }
            }
        }
        return result;
    }

    /**
     * Splits into single code points, keeping surrogate pairs together; each piece is measured
     * again on its own and never counts as a space.
     */
    private List<Unit> split(Unit unit, String location) {
        java.util.ArrayList<Unit> pieces = new java.util.ArrayList<>();
        String text = unit.text();
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += ch.length();
            pieces.add(new Unit(ch, unit.style(), false, measurer.measure(ch, unit.style(), location)));
        }
        return pieces;
    }

    private Line build(
            List<Unit> units,
            StyleResolver.ResolvedParagraph paragraph,
            double width,
            double indent,
            boolean wrapped) {
        // Trailing spaces are removed from a copy, so they add neither width nor placed items and
        // the caller's list is untouched.
        java.util.ArrayList<Unit> trimmed = new java.util.ArrayList<>(units);
        while (!trimmed.isEmpty() && trimmed.getLast().space()) {
            trimmed.removeLast();
        }
        // The paragraph size counts only for an empty line; the first unit replaces it and later
        // ones raise it, so units of size 8 and 9 in a size-10 paragraph give 9.
        double maxSize = paragraph.text().size().toPoint();
        boolean hasText = false;
        double contentWidth = 0;
        for (Unit unit : trimmed) {
            contentWidth += unit.width();
            double size = unit.style().size().toPoint();
            maxSize = hasText ? Math.max(maxSize, size) : size;
            hasText = true;
        }
        double height = maxSize * paragraph.lineHeight();
        // Leading is split evenly above and below the glyph box: size 10 at line height 1.5 gives
        // height 15 and baseline 2.5 + 8 = 10.5.
        double baseline = (height - maxSize) / 2 + maxSize * ASCENT;
        double available = width - indent;
        double offset = indent;
        double gap = 0;
        switch (paragraph.align()) {
            // Clamped at zero so an overfull line starts at the indent instead of shifting left.
            case CENTER -> offset += Math.max(0, (available - contentWidth) / 2);
            case RIGHT -> offset += Math.max(0, available - contentWidth);
            case JUSTIFY -> {
                // Only wrapped lines with slack stretch, so last lines and lines before a break
                // keep natural spacing; available 100, content 94 and 4 units give a gap of 2.
                if (wrapped && trimmed.size() > 1 && contentWidth < available) {
                    gap = (available - contentWidth) / (trimmed.size() - 1);
                }
            }
            default -> {
            }
        }
        java.util.ArrayList<Placed> items = new java.util.ArrayList<>();
        double x = offset;
        for (Unit unit : trimmed) {
            // A unit may consist of several measured segments; each is placed at
            // its own position with the unit's size and color.
            double segmentX = x;
            for (TextMeasurer.Segment segment : unit.measured().segments()) {
                items.add(new Placed(segment, unit.style().size().toPoint(), unit.style().color(), segmentX));
                segmentX += segment.width();
            }
            x += unit.width() + gap;
        }
        double finalWidth = paragraph.align() == Align.JUSTIFY && gap > 0 ? available : contentWidth;
        return new Line(height, baseline, finalWidth, items);
    }

    private static boolean isNoLineStart(Unit unit) {
        // A single-character test, so punctuation grouped into a word never triggers hanging.
        return unit.text().length() == 1 && NO_LINE_START.indexOf(unit.text().charAt(0)) >= 0;
    }

    private static boolean isNoLineEnd(Unit unit) {
        return unit.text().length() == 1 && NO_LINE_END.indexOf(unit.text().charAt(0)) >= 0;
    }

    /**
     * Non-wide, non-space code points group into words; each wide character and each whitespace is
     * its own unit, so "ab  漢c" gives ["ab", " ", " ", "漢", "c"], with runs of spaces kept and
     * tabs or line feeds turned into " ".
     */
    static List<String> units(String text) {
        java.util.ArrayList<String> units = new java.util.ArrayList<>();
        StringBuilder word = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // The ideographic space is not treated as a breaking space; it becomes
            // a wide unit of its own.
            boolean space = cp != IDEOGRAPHIC_SPACE && Character.isWhitespace(cp);
            // Non-wide text is grouped into words; wide characters become single
            // units and may wrap anywhere.
            if (!space && !isWide(cp)) {
                word.appendCodePoint(cp);
                continue;
            }
            if (!word.isEmpty()) {
                units.add(word.toString());
                word.setLength(0);
            }
            units.add(space ? " " : new String(Character.toChars(cp)));
        }
        if (!word.isEmpty()) {
            units.add(word.toString());
        }
        return units;
    }

    private static boolean isWide(int cp) {
        // Wide means one of the four listed scripts, one of the fixed code point ranges, or any
        // code point from 0x1F000 up.
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL
                || (cp >= 0x3000 && cp <= 0x303F)
                || (cp >= 0xFF00 && cp <= 0xFFEF)
                || (cp >= 0x2010 && cp <= 0x2027)
                || cp >= 0x1F000;
    }
}
