/*
 * Validates registered fonts before use. Each source of each family's four faces must begin with a
 * TrueType-outline sfnt tag and must not be a variable font. The default family's regular faces
 * must also include a glyph for U+25A1, the mark PdfFonts.replacement looks for. Only the first
 * four bytes are read for the tag check, and the full parse runs only after that check passes.
 * Read failures surface as UncheckedIOException and format problems as IllegalArgumentException.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.FontSource;
import io.ixlatra.appfuse.report.ReportFonts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

public final class FontInspector {

    /**
     * U+25A1; PdfFonts.replacement picks the first default regular face that has a glyph for it.
     */
    static final int REPLACEMENT = '□';

    private FontInspector() {
    }

    public static void inspect(ReportFonts fonts) {
        for (String name : fonts.familyNames()) {
            ReportFonts.Family family = fonts.family(name).orElseThrow();
            Stream.of(family.regular(), family.bold(), family.italic(), family.boldItalic())
                    .flatMap(List::stream).forEach(FontInspector::inspect);
        }
        // This runs only after every face has passed inspection, so format errors are reported
        // first; only the default family's regular faces count.
        boolean replacement = fonts.defaultFamily().regular().stream()
                .anyMatch(FontInspector::coversReplacement);
        if (!replacement) {
            throw new IllegalArgumentException("Default font family '" + fonts.defaultFamily().name()
                    + "' must contain U+25A1, used to replace characters no registered font covers");
        }
    }

    private static void inspect(FontSource source) {
        String tag;
        try (var read = FontSources.open(source)) {
            byte[] header = new byte[4];
            // If this read returns fewer than four bytes, the source is treated as too short.
            if (read.read(header) != 4) {
                throw new IllegalArgumentException("Font " + source.description()
                        + " is too short to be a font file");
            }
            // ISO-8859-1 maps each byte to exactly one char, so the tag compares byte for byte
            // with the literals below.
            tag = new String(header, StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read font " + source.description(), exception);
        }
        if (tag.equals("OTTO")) {
            throw new IllegalArgumentException("Font " + source.description()
                    + " has CFF outlines; only static TrueType-outline fonts (.ttf) can be embedded");
        }
        if (tag.equals("ttcf")) {
            throw new IllegalArgumentException("Font " + source.description()
                    + " is a font collection; register a single .ttf font");
        }
        // 0x00010000 and "true" are the sfnt versions of TrueType-outline fonts
        if (!tag.equals("\0\1\0\0") && !tag.equals("true")) {
            throw new IllegalArgumentException(
                    "Font " + source.description() + " is not a TrueType font");
        }
        try (var ttf = FontSources.parse(source)) {
            // An fvar table marks a variable font.
            if (ttf.getTableMap().containsKey("fvar")) {
                throw new IllegalArgumentException("Font " + source.description()
                        + " is a variable font; register static instances instead");
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read font " + source.description(), exception);
        }
    }

    private static boolean coversReplacement(FontSource source) {
        try (var ttf = FontSources.parse(source)) {
            var cmap = ttf.getUnicodeCmapLookup();
            // Glyph id 0 is the missing glyph, so only a positive id counts; a font without a
            // Unicode cmap covers nothing.
            return cmap != null && cmap.getGlyphId(REPLACEMENT) > 0;
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read font " + source.description(), exception);
        }
    }
}
