/*
 * Derives the line width, the advance of one segment and the vertical extent of a line from
 * measured segments. Glyphs are counted as Unicode code points, so a surrogate pair counts once.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.internal.layout.TextMeasurer;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

final class FixedTextMetrics {

    private FixedTextMetrics() {
    }

    static int glyphs(String text) {
        return text.codePointCount(0, text.length());
    }

    static double lineWidth(TextMeasurer.Measured measured, double letterSpacingPt) {
        int glyphs = 0;
        for (TextMeasurer.Segment segment : measured.segments())
            glyphs += glyphs(segment.text());
        // Spacing goes between glyphs only: 5 glyphs with 0.5 pt spacing add 4 * 0.5 = 2 pt, and
        // zero or one glyph adds nothing.
        return measured.width() + (glyphs > 1 ? letterSpacingPt * (glyphs - 1) : 0.0);
    }

    static double advance(TextMeasurer.Segment segment, double letterSpacingPt) {
        // Unlike lineWidth, this adds spacing after every glyph of the segment, including the last
        // one.
        return segment.width() + letterSpacingPt * glyphs(segment.text());
    }

    static double ascent(TextMeasurer.Measured measured, double sizePt) {
        double value = 0.0;
        for (TextMeasurer.Segment segment : measured.segments())
            value = Math.max(value, descriptor(segment).getAscent() / 1000.0 * sizePt);
        return value;
    }

    static double descent(TextMeasurer.Measured measured, double sizePt) {
        double value = 0.0;
        for (TextMeasurer.Segment segment : measured.segments())
            value = Math.max(value, -descriptor(segment).getDescent() / 1000.0 * sizePt);
        return value;
    }

    private static PDFontDescriptor descriptor(
            TextMeasurer.Segment segment) {
        PdfFonts.Loaded font = (PdfFonts.Loaded) segment.font();
        return font.font.getFontDescriptor();
    }
}
