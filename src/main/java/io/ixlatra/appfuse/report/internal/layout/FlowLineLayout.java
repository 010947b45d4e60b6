/*
 * Breaks a paragraph's inline content into positioned lines. glyphs() splits Text and LineBreak
 * inlines into grapheme clusters with resolved styles, and layout() marks where a break is legal
 * before each glyph. layout() then fills each line greedily against the width, and build() trims,
 * aligns and places the measured segments of one line. Failures go through the shared
 * LayoutDiagnostics, which throws.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.LineBreak;
import io.ixlatra.appfuse.report.node.Text;
import io.ixlatra.appfuse.report.node.TextFlow;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FlowLineLayout {
    /**
     * \X matches one extended grapheme cluster, so a base character with its combining marks, or a
     * CRLF pair, stays one glyph.
     */
    private static final Pattern GRAPHEME = Pattern.compile("\\X");
    /**
     * Single characters that may not begin a line when avoidLineStart is set; the same set decides
     * which overflowing characters may hang past the edge.
     */
    private static final String NO_START = "\uff0c\u3002\u3001\uff1b\uff1a\uff01\uff1f\uff09\u300d\u300f\u3011\u3009\u300b\u3015\uff3d\uff5d\u3017\u3019\u301b\u2019\u201d\u00bb\u2010\u2011\u2013\u2014\u2026\u2025\u30fc\u3005\u30fd\u30fe\u309d\u309e\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6,.;:!?)]}%";
    /**
     * Single characters that may not end a line when avoidLineEnd is set; tested against the glyph
     * before a break.
     */
    private static final String NO_END = "\uff08\u300c\u300e\u3010\u3008\u300a\u3014\uff3b\uff5b\u3016\u3018\u301a\u2018\u201c\u00ab([{\uffe5\uff04";

    private final StyleResolver resolver;
    private final TextMeasurer measurer;
    private final LayoutDiagnostics diagnostics;

    FlowLineLayout(StyleResolver resolver, TextMeasurer measurer, LayoutDiagnostics diagnostics) {
        this.resolver = resolver;
        this.measurer = measurer;
        this.diagnostics = diagnostics;
    }

    /**
     * Always returns at least one line; hangingAllowed both enables hanging punctuation and, when
     * false, turns any line wider than width into a failure.
     */
    List<LineLayout.Line> layout(List<Inline> inlines, StyleResolver.ResolvedParagraph p,
                                 double width, String path, boolean hangingAllowed) {
        var flow = p.textFlow();
        var glyphs = glyphs(inlines, p, path);
        var sb = new StringBuilder();
        // offsets[i] is the char offset where glyph i starts in the joined text, plus a final
        // entry for the total length, so BreakIterator positions can be checked per glyph.
        var offsets = new int[glyphs.size() + 1];
        for (int i = 0; i < glyphs.size(); i++) {
            offsets[i] = sb.length();
            sb.append(glyphs.get(i).text());
        }
        offsets[glyphs.size()] = sb.length();
        var it = BreakIterator.getLineInstance(Locale.ROOT);
        it.setText(sb.toString());
        // legal[i] means a break may come before glyph i; index 0 is never consulted because
        // breaks need i > start, and the last index is set true so the end of text always counts.
        var legal = new boolean[glyphs.size() + 1];
        for (int i = 1; i < glyphs.size(); i++) {
            var a = glyphs.get(i - 1);
            var b = glyphs.get(i);
            // A candidate is a locale-neutral line boundary, any point after a space or tab, or a
            // point between two non-space glyphs when either one is wide.
            var candidate = it.isBoundary(offsets[i])
                    || a.space()
                    || !b.space() && (wide(a.text()) || wide(b.text()));
            legal[i] = candidate
                    && (!flow.avoidLineStart() || !in(NO_START, b.text()))
                    && (!flow.avoidLineEnd() || !in(NO_END, a.text()));
        }
        legal[glyphs.size()] = true;

        // Tab interval in points: the explicit tab stop if set, else tabSize widths of a space in
        // the paragraph's base text style.
        var tab = flow.tabStop() != null
                ? flow.tabStop().toPoint()
                : flow.tabSize() * measurer.measure(" ", p.text(), path).width();
        // Width of a zero digit; half of it is the smallest gap a tab may leave, see advance().
        var han = measurer.measure("0", p.text(), path).width();
        var halfHan = han / 2.0;
        var lines = new ArrayList<LineLayout.Line>();
        int start = 0;
        while (start < glyphs.size()) {
            // Under COLLAPSE, leading spaces of each line are dropped, and if only spaces remain
            // no further line is made.
            if (flow.whiteSpace() == TextFlow.WhiteSpace.COLLAPSE) {
                while (start < glyphs.size() && glyphs.get(start).space()) start++;
                if (start == glyphs.size()) break;
            }
            // Only the paragraph's first line gets the first-line indent, which also narrows the
            // width available to it.
            double indent = lines.isEmpty() ? p.firstLineIndent().toPoint() : 0;
            double available = width - indent;
            double used = 0;
            int end = start;
            int lastBreak = -1;
            boolean forced = false;
            for (int i = start; i < glyphs.size(); i++) {
                var g = glyphs.get(i);
                if (g.newline()) {
                    end = i;
                    forced = true;
                    break;
                }
                // Recorded before the glyph's width is tested, so an overflowing glyph can still
                // wrap in front of itself.
                if (i > start && legal[i]) lastBreak = i;
                double advance = advance(g, used + indent, tab, halfHan);
                // Under PRE_WRAP or COLLAPSE an overflowing space stays on the line instead of
                // forcing a wrap; COLLAPSE trims it when the line is built.
                if (used + advance > available + Geometry.EPSILON
                        && !((flow.whiteSpace() == TextFlow.WhiteSpace.PRE_WRAP
                                || flow.whiteSpace() == TextFlow.WhiteSpace.COLLAPSE) && g.space())) {
                    // Hanging punctuation keeps an overflowing no-start character on this line
                    // past the edge instead of opening the next line with it; never applied to a
                    // line's first glyph.
                    if (hangingAllowed && flow.hangingPunctuation() && i > start && in(NO_START, g.text())) {
                        end = i + 1;
                    } else if (lastBreak > start) {
                        // The glyph at lastBreak opens the next line. Example: width 50, glyphs of
                        // "ab cd" each 12 wide; d overflows at 60, the break before c is legal
                        // after the space, so this line is "ab " and "cd" follows.
                        end = lastBreak;
                    } else if (flow.overflowWrap() == TextFlow.OverflowWrap.ANYWHERE) {
                        // ANYWHERE splits just before the overflowing grapheme; a grapheme that
                        // alone overflows cannot be split, so layout fails.
                        if (i == start) {
                            throw diagnostics.fail("report.layout.no-space",
                                    "A grapheme exceeds the line width and cannot be split", path);
                        }
                        end = i;
                    } else {
                        // With no legal break, the word stays whole by running on to the next
                        // legal break or newline, giving a line wider than available that the
                        // check below may reject.
                        end = i + 1;
                        while (end < glyphs.size() && !glyphs.get(end).newline() && !legal[end]) end++;
                    }
                    break;
                }
                used += advance;
                end = i + 1;
            }
            // A line that stopped right before a newline glyph counts as forced, so the newline is
            // consumed instead of producing an extra empty line on the next pass.
            if (!forced && end < glyphs.size() && glyphs.get(end).newline()) forced = true;
            // wrapped is true only for soft-wrapped lines, which enables justification and the
            // trailing-space rule in build().
            var line = build(glyphs.subList(start, end), p, width, indent, tab, halfHan, !forced && end < glyphs.size());
            // Without hanging allowed, no line may be wider than width once its indent is added.
            if (!hangingAllowed && line.width() + indent > width + Geometry.EPSILON) {
                throw diagnostics.fail("report.layout.no-space",
                        "A glyph or unbreakable word exceeds the bounded region width", path);
            }
            lines.add(line);
            start = end + (forced ? 1 : 0);
        }
        // An empty paragraph still yields one empty line, and with trailingEmptyLine a final
        // newline adds one more; neither gets the first-line indent.
        if (lines.isEmpty() || flow.trailingEmptyLine() && !glyphs.isEmpty() && glyphs.getLast().newline()) {
            lines.add(build(List.of(), p, width, 0, tab, halfHan, false));
        }
        return lines;
    }

    /**
     * source, styles and explicit run in parallel with one entry per char, so each cluster takes
     * the style and break flag of its first char. Inlines other than Text and LineBreak add
     * nothing.
     */
    private List<Glyph> glyphs(List<Inline> inlines, StyleResolver.ResolvedParagraph p, String path) {
        var source = new StringBuilder();
        var styles = new ArrayList<StyleResolver.ResolvedText>();
        var explicit = new ArrayList<Boolean>();
        for (var inline : inlines) {
            if (inline instanceof Text t) {
                var style = resolver.text(p, t.style());
                source.append(t.content());
                for (int i = 0; i < t.content().length(); i++) {
                    styles.add(style);
                    explicit.add(false);
                }
            } else if (inline instanceof LineBreak) {
                // A LineBreak adds one placeholder char in the paragraph's base style, flagged
                // explicit so it is always a newline and is never collapsed.
                source.append((char) 11);
                styles.add(p.text());
                explicit.add(true);
            }
        }
        var result = new ArrayList<Glyph>();
        var matcher = GRAPHEME.matcher(source);
        while (matcher.find()) {
            var value = matcher.group();
            var style = styles.get(matcher.start());
            // CR, LF and CRLF all become "\n", as does an explicit break.
            boolean newline = explicit.get(matcher.start()) || value.equals("\r\n")
                    || value.equals("\r") || value.equals("\n");
            if (newline) value = "\n";
            // Under COLLAPSE, source spaces, tabs and newlines become one space and each run keeps
            // only its first; so only LineBreak inlines force a new line.
            if (p.textFlow().whiteSpace() == TextFlow.WhiteSpace.COLLAPSE
                    && (value.equals(" ") || value.equals("\t") || newline)
                    && !explicit.get(matcher.start())) {
                value = " ";
                if (!result.isEmpty() && result.getLast().space()) continue;
            }
            // Newlines and tabs carry no segments; a tab's width comes from advance() at its
            // position.
            var measured = value.equals("\n") || value.equals("\t")
                    ? new TextMeasurer.Measured(List.of(), 0)
                    : measurer.measure(value, style, path);
            result.add(new Glyph(value, style, measured));
        }
        return result;
    }

    /**
     * A tab jumps to the next multiple of tab after x, plus one more interval if that jump is
     * below halfHan. Example: tab 36, halfHan 3; x 30 gives 6, x 34 gives only 2, so 38. A zero
     * interval makes tabs zero-width.
     */
    private static double advance(Glyph g, double x, double tab, double halfHan) {
        if (!g.text().equals("\t")) return g.measured().width();
        if (tab == 0) return 0;
        double shift = (Math.floor((x + Geometry.EPSILON) / tab) + 1.0) * tab - x;
        if (shift < halfHan - Geometry.EPSILON) shift += tab;
        return shift;
    }

    /**
     * Advances are recomputed from indent onward, so tabs land where layout() measured them.
     */
    private static LineLayout.Line build(List<Glyph> input, StyleResolver.ResolvedParagraph p,
                                         double width, double indent, double tab, double halfHan, boolean wrapped) {
        int end = input.size();
        if (p.textFlow().whiteSpace() == TextFlow.WhiteSpace.COLLAPSE) {
            while (end > 0 && input.get(end - 1).space()) end--;
        }
        var glyphs = input.subList(0, end);
        double raw = 0;
        // fitRaw is the width up to the last non-space glyph, so trailing spaces kept under
        // PRE_WRAP do not shift centered or right-aligned text.
        double fitRaw = 0;
        // Starting from the paragraph size gives an empty line a height; the loop raises it to the
        // largest glyph size.
        double size = p.text().size().toPoint();
        var advances = new double[glyphs.size()];
        for (int i = 0; i < glyphs.size(); i++) {
            var g = glyphs.get(i);
            advances[i] = advance(g, raw + indent, tab, halfHan);
            raw += advances[i];
            if (!g.space()) fitRaw = raw;
            size = Math.max(size, g.style().size().toPoint());
        }
        double available = width - indent;
        // On a last or forced line that fits, trailing spaces do count toward the width.
        if (!wrapped && raw <= available + Geometry.EPSILON) fitRaw = raw;
        double x = indent;
        double gap = 0;
        switch (p.align()) {
            // max(0, …) keeps an overflowing line at the indent instead of shifting it left.
            case CENTER -> x += Math.max(0, (available - fitRaw) / 2.0);
            case RIGHT -> x += Math.max(0, available - fitRaw);
            case JUSTIFY -> {
                // Leftover space is spread between every pair of adjacent glyphs, not only at
                // spaces. Example: available 100, fitRaw 90, 6 glyphs gives gap 2.
                if (wrapped && glyphs.size() > 1 && fitRaw < available) gap = (available - fitRaw) / (glyphs.size() - 1);
            }
            default -> { }
        }
        var items = new ArrayList<LineLayout.Placed>();
        double cursor = x;
        for (int i = 0; i < glyphs.size(); i++) {
            var g = glyphs.get(i);
            double itemX = cursor;
            for (var segment : g.measured().segments()) {
                items.add(new LineLayout.Placed(segment, g.style().size().toPoint(), g.style().color(), itemX));
                itemX += segment.width();
            }
            cursor += advances[i] + gap;
        }
        // Example: size 10, lineHeight 1.2 gives height 12, leading 1, baseline 9; justified lines
        // report the full available width, others fitRaw.
        double height = size * p.lineHeight();
        double leading = (height - size) / 2.0;
        return new LineLayout.Line(height, leading + size * 0.8,
                gap > 0 ? available : fitRaw, items);
    }

    /**
     * Only a single code point can match, so multi-code-point clusters never count.
     */
    private static boolean in(String set, String text) {
        return text.codePointCount(0, text.length()) == 1 && set.contains(text);
    }

    /**
     * Judges only the first code point: Han, Hiragana, Katakana or Hangul script, or one of the
     * two listed code point ranges.
     */
    private static boolean wide(String text) {
        int cp = text.codePointAt(0);
        var script = Character.UnicodeScript.of(cp);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL
                || cp >= 0x3000 && cp <= 0x303F
                || cp >= 0xFF00 && cp <= 0xFFEF;
    }

    private record Glyph(String text, StyleResolver.ResolvedText style, TextMeasurer.Measured measured) {
        /**
         * Tabs count as spaces for breaking, collapsing and trimming.
         */
        boolean space() { return text.equals(" ") || text.equals("\t"); }
        boolean newline() { return text.equals("\n"); }
    }
}
