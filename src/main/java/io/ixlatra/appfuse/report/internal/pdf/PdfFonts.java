/*
 * Resolves a styled text request to a chain of embedded fonts and caches both the loaded fonts and
 * the resolved faces. face picks the family, falling back to the default family, then picks the
 * face sources for weight and italic. Each substitution is recorded in the shared diagnostics log.
 * Each FontSource object is parsed once, embedded into the PDDocument as a subset Type 0 font and
 * kept in loaded. close closes every parsed TrueTypeFont but leaves the document to its owner.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.FontSource;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.internal.layout.LayoutDiagnostics;
import io.ixlatra.appfuse.report.internal.layout.TextMeasurer;
import io.ixlatra.appfuse.report.node.FontWeight;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

final class PdfFonts implements Closeable {

    private final ReportFonts fonts;
    private final PDDocument document;
    private final LayoutDiagnostics diagnostics;
    /**
     * Keyed by identity, so two equal but distinct FontSource objects are parsed and embedded
     * twice.
     */
    private final Map<FontSource, Loaded> loaded = new IdentityHashMap<>();
    /**
     * Keyed by family name, weight and italic, for example "Serif/bold/italic"; an unknown family
     * is cached under the default family's name.
     */
    private final Map<String, Face> faces = new HashMap<>();
    /**
     * Holds every TrueTypeFont parsed by load, including one whose embedding failed, so that close
     * can release them.
     */
    private final List<TrueTypeFont> opened = new ArrayList<>();

    PdfFonts(ReportFonts fonts, PDDocument document, LayoutDiagnostics diagnostics) {
        this.fonts = fonts;
        this.document = document;
        this.diagnostics = diagnostics;
    }

    static final class Loaded implements TextMeasurer.FontHandle {

        final PDFont font;
        final FontSource source;
        private final CmapLookup cmap;
        /**
         * Cached widths from getStringWidth, in thousandths of text-space units, computed once per
         * code point.
         */
        private final Map<Integer, Float> advances = new HashMap<>();

        Loaded(PDFont font, FontSource source, CmapLookup cmap) {
            this.font = font;
            this.source = source;
            this.cmap = cmap;
        }

        /**
         * Glyph id 0 is the missing glyph, so a code point counts as covered only when its id is
         * positive.
         */
        boolean covers(int codePoint) {
            return cmap != null && cmap.getGlyphId(codePoint) > 0;
        }

        float advance(int codePoint) {
            // An IOException thrown inside the mapping function is rethrown unchecked, and nothing
            // is cached for that code point.
            return advances.computeIfAbsent(codePoint, cp -> {
                try {
                    return font.getStringWidth(new String(Character.toChars(cp)));
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            });
        }
    }

    /**
     * chain lists the face's sources in order; oblique is set when no italic face exists and
     * italic must be synthesized by slanting.
     */
    record Face(List<Loaded> chain, boolean oblique) {
    }

    Face face(StyleResolver.ResolvedText style, String location) {
        ReportFonts.Family family = fonts.family(style.fontFamily()).orElse(null);
        if (family == null) {
            diagnostics.warn("report.font.unknown-family",
                    "Font family '" + style.fontFamily() + "' is not registered; using '"
                            + fonts.defaultFamily().name() + "'", location);
            family = fonts.defaultFamily();
        }
        boolean bold = style.weight() == FontWeight.BOLD;
        boolean italic = style.italic();
        String key = family.name() + (bold ? "/bold" : "/regular") + (italic ? "/italic" : "");
        Face cached = faces.get(key);
        // A cache hit returns before any face notice is logged, so those notices appear once per
        // key, while the unknown-family warning above repeats on every call.
        if (cached != null) return cached;

        boolean oblique = false;
        List<FontSource> sources;
        if (italic) {
            sources = bold ? family.boldItalic() : family.italic();
            if (sources.isEmpty()) {
                oblique = true;
                // Bold italic falls back to bold when the family has a bold face, and otherwise to
                // regular; plain italic falls back to regular.
                sources = bold && !family.bold().isEmpty() ? family.bold() : family.regular();
                diagnostics.info("report.font.face-substituted",
                        "Family '" + family.name() + "' has no italic face; italic is synthesized by slanting",
                        location);
            }
        } else {
            sources = bold ? family.bold() : family.regular();
        }
        // Reached when bold is requested and the family lists no bold face; if regular is empty as
        // well, the chain stays empty.
        if (sources.isEmpty()) {
            sources = family.regular();
            diagnostics.info("report.font.face-substituted",
                    "Family '" + family.name() + "' has no bold face; the regular face is used", location);
        }
        // Sources are loaded and embedded when a face is first resolved, not when text is drawn.
        List<Loaded> chain = sources.stream().map(this::load).toList();
        Face face = new Face(chain, oblique);
        faces.put(key, face);
        return face;
    }

    boolean hasFamily(String family) {
        return fonts.family(family).isPresent();
    }

    String defaultFamily() {
        return fonts.defaultFamily().name();
    }

    Loaded replacement() {
        // The stream is lazy, so default regular sources are loaded only up to the first one that
        // covers U+25A1; FontInspector.inspect checks the same condition up front.
        return fonts.defaultFamily().regular().stream().map(this::load)
                .filter(f -> f.covers(FontInspector.REPLACEMENT)).findFirst().orElseThrow();
    }

    private Loaded load(FontSource source) {
        // The parsed font enters opened before embedding, so close still releases it if
        // PDType0Font.load fails.
        return loaded.computeIfAbsent(source, s -> {
            TrueTypeFont ttf = FontSources.parse(s);
            opened.add(ttf);
            try {
                // The true flag requests subset embedding.
                return new Loaded(PDType0Font.load(document, ttf, true), s,
                        ttf.getUnicodeCmapLookup());
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot embed font " + s.description(), exception);
            }
        });
    }

    @Override
    public void close() throws IOException {
        // Each font gets a close attempt; the first failure is thrown, with later ones attached as
        // suppressed.
        IOException failure = null;
        for (TrueTypeFont ttf : opened) {
            try {
                ttf.close();
            } catch (IOException exception) {
                if (failure == null) failure = exception;
                else failure.addSuppressed(exception);
            }
        }
        if (failure != null) throw failure;
    }
}
