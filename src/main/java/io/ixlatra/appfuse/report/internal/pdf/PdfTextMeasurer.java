/*
 * Measures a string in points for layout and splits it into segments, each drawn with a single
 * loaded font. For every code point it takes the first font in the style's fallback chain that
 * covers it; when none does, it reports the missing glyph to the diagnostics and measures a
 * replacement character in the replacement font instead. Neighbouring code points that use the
 * same font share a segment, and the total is the sum of all segment widths.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.internal.layout.LayoutDiagnostics;
import io.ixlatra.appfuse.report.internal.layout.TextMeasurer;

import java.util.ArrayList;

/** Measures text with PDF font metrics, falling back to a replacement glyph for uncovered code points. */
final class PdfTextMeasurer implements TextMeasurer {
    private final PdfFonts fonts;
    private final LayoutDiagnostics diagnostics;

    PdfTextMeasurer(PdfFonts fonts, LayoutDiagnostics diagnostics) {
        this.fonts = fonts;
        this.diagnostics = diagnostics;
    }

    @Override
    public boolean hasFamily(String family) {
        return fonts.hasFamily(family);
    }

    @Override
    public String defaultFamily() {
        return fonts.defaultFamily();
    }

    @Override
    public Measured measure(String text, StyleResolver.ResolvedText style, String location) {
        PdfFonts.Face face = fonts.face(style, location);
        double size = style.size().toPoint();
        ArrayList<Segment> segments = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        PdfFonts.Loaded current = null;
        double segmentWidth = 0;
        double total = 0;
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            PdfFonts.Loaded font = null;
            // The chain is searched in order, so an earlier font wins whenever several cover the
            // code point.
            for (PdfFonts.Loaded candidate : face.chain()) {
                if (candidate.covers(cp)) {
                    font = candidate;
                    break;
                }
            }
            if (font == null) {
                diagnostics.missingGlyph(cp, location);
                // The diagnostic reports the original code point, while the segment text and its
                // width use the replacement glyph.
                cp = '□';
                font = fonts.replacement();
            }
            // Fonts are compared by identity; a change of font closes the current segment with its
            // accumulated width.
            if (font != current && !buffer.isEmpty()) {
                segments.add(new Segment(current, buffer.toString(), segmentWidth, face.oblique()));
                buffer.setLength(0);
                segmentWidth = 0;
            }
            current = font;
            buffer.appendCodePoint(cp);
            // Advances are in thousandths of the font size: an advance of 500 at 12 points gives
            // 6.0 points.
            double width = font.advance(cp) / 1000.0 * size;
            segmentWidth += width;
            total += width;
        }
        if (!buffer.isEmpty()) {
            segments.add(new Segment(current, buffer.toString(), segmentWidth, face.oblique()));
        }
        return new Measured(segments, total);
    }
}
