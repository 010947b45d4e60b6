/*
 * Measures one line of text for fixed-layout PDF output and refuses any result that relies on a
 * font other than the one requested. PdfFonts embeds faces into a private PDDocument. Both
 * PdfFonts and PdfTextMeasurer write substitution notices into one shared LayoutDiagnostics log,
 * and measure checks whether that log grew during the call. A result gives the width including
 * letter spacing, the ascent, the descent and the per-font runs. Calls after close are rejected,
 * and close releases the parsed fonts and the document.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.pdf.FixedLayoutException;
import io.ixlatra.appfuse.pdf.FixedTextMeasurer;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.internal.layout.LayoutDiagnostics;
import io.ixlatra.appfuse.report.internal.layout.TextMeasurer;
import io.ixlatra.appfuse.report.node.FontWeight;
import io.ixlatra.appfuse.report.node.ReportColor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class FixedMeasurer implements FixedTextMeasurer {

    private static final String LOCATION = "measure";

    private final ReportFonts fonts;
    /**
     * Fonts are embedded into this document only so they can be measured; nothing here saves it.
     */
    private final PDDocument document = new PDDocument();
    /**
     * Shared with PdfFonts and PdfTextMeasurer and never cleared, so measure compares the log's
     * size before and after a call instead of testing for emptiness.
     */
    private final LayoutDiagnostics diagnostics = new LayoutDiagnostics();
    private final PdfFonts pdfFonts;
    private final PdfTextMeasurer measurer;
    private boolean closed;

    public FixedMeasurer(ReportFonts fonts) {
        this.fonts = Objects.requireNonNull(fonts);
        this.pdfFonts = new PdfFonts(fonts, document, diagnostics);
        this.measurer = new PdfTextMeasurer(pdfFonts, diagnostics);
    }

    @Override
    public Measurement measure(String text, String fontFamily, double sizePt, boolean bold,
            double letterSpacingPt) {
        if (closed)
            throw new IllegalStateException("Measurer is closed");
        Objects.requireNonNull(text);
        Objects.requireNonNull(fontFamily);
        if (!Double.isFinite(sizePt) || sizePt <= 0 || sizePt > 5000)
            throw new IllegalArgumentException("font size must be finite and in (0,5000]");
        if (!Double.isFinite(letterSpacingPt) || letterSpacingPt < 0 || letterSpacingPt > 5000)
            throw new IllegalArgumentException("letter spacing must be finite and in [0,5000]");
        // Tabs count as four spaces, so "a\tb" is measured as "a    b"; any other control
        // character, such as a newline, is rejected because only one line is measured.
        String sample = text.replace("\t", "    ");
        if (sample.codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Measure a single line without control characters");
        ReportFonts.Family family = fonts.family(fontFamily)
                .orElseThrow(() -> error("Unknown font family"));
        // Without a bold face, PdfFonts would fall back to the regular face; rejecting the request
        // here fails before any font is loaded.
        if (bold && family.bold().isEmpty()) {
            throw error("Font substitution or missing glyph is not allowed");
        }
        // Italic is passed as false, so the face lookup never picks an italic face or a slanted
        // substitute.
        StyleResolver.ResolvedText style = new StyleResolver.ResolvedText(fontFamily,
                Length.ofPoint(sizePt), bold ? FontWeight.BOLD : FontWeight.REGULAR, false,
                new ReportColor(0));
        // Snapshot of the log length; entries added after this point belong to this call.
        int recorded = diagnostics.list().size();
        List<PdfFonts.Loaded> chain = pdfFonts.face(style, LOCATION).chain();
        // Every code point must have a glyph in at least one font of the chain, or the call fails
        // before measuring.
        if (sample.codePoints().anyMatch(codePoint -> chain.stream()
                .noneMatch(font -> font.covers(codePoint)))) {
            throw error("Font substitution or missing glyph is not allowed");
        }
        TextMeasurer.Measured measured = measurer.measure(sample, style, LOCATION);
        // an empty line still takes its ascent and descent from the font
        TextMeasurer.Measured vertical = sample.isEmpty() ? measurer.measure(" ", style, LOCATION)
                : measured;
        // The face lookup and the measuring both record their substitutions here; any entry added
        // during this call means the result would not match the requested font.
        if (diagnostics.list().size() > recorded)
            throw error("Font substitution or missing glyph is not allowed");
        // Each run records the font source of the chain member that measured its segment.
        List<FixedTextMeasurer.Run> runs = new ArrayList<>();
        for (TextMeasurer.Segment segment : measured.segments()) {
            runs.add(new FixedTextMeasurer.Run(segment.text(),
                    ((PdfFonts.Loaded) segment.font()).source, segment.width()));
        }
        // Letter spacing is added only between glyphs; ascent and descent come from the font
        // descriptors scaled to sizePt, taken from a measured space when the line is empty.
        return new Measurement(FixedTextMetrics.lineWidth(measured, letterSpacingPt),
                FixedTextMetrics.ascent(vertical, sizePt),
                FixedTextMetrics.descent(vertical, sizePt), runs);
    }

    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed)
            return;
        closed = true;
        // The document is closed after pdfFonts.close, and it is still closed if that call throws.
        try (PDDocument ignored = document) {
            if (pdfFonts != null)
                pdfFonts.close();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static FixedLayoutException error(String message) {
        return new FixedLayoutException("pdf.fixed.font", LOCATION, message);
    }
}
