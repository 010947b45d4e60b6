/*
 * Builds an AWT Font through a fluent chain and registers the result with the local graphics
 * environment. A static newFont factory picks the base font from a name, a FontFamily, a stream, a
 * locale or an existing Font. withStyle and ofSize record a style and point size, and build
 * applies both to the base font. Style and size start as plain and 12, so build without the
 * setters still derives a plain 12-point font.
 */
package io.ixlatra.appfuse.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FontBuilder {
    private Font font;
    private int style = Font.PLAIN;
    private int size = 12;

    public static FontBuilder newFont(String fontName) {
        return new FontBuilder(new Font(fontName, Font.PLAIN, 12));
    }

    public static FontBuilder newFont(FontFamily fontFamily) {
        return new FontBuilder(new Font(fontFamily.getName(), Font.PLAIN, 12));
    }

    public static FontBuilder newFont(InputStream inputStream) {
        return new FontBuilder(inputStream);
    }

    public static FontBuilder newFont(Locale locale) {
        String fontName  = getFontNameForLocale(locale);
        return new FontBuilder(new Font(fontName, Font.PLAIN, 12));
    }

    public static FontBuilder newFont(Font font) {
        return new FontBuilder(font);
    }

    /**
     * Font.createFont gives a font of size 1, and build sets the real size later. On a read or
     * format error a warning is logged and SansSerif plain 12 is used instead, so construction
     * never throws.
     */
    private FontBuilder(InputStream inputStream) {
        Font font;

        try {
            font = Font.createFont(Font.PLAIN, inputStream);

        } catch (IOException | FontFormatException e) {
            log.warn("Failed to load font from input stream, falling back to system default", e);
            font = new Font("SansSerif", Font.PLAIN, 12);
        }

        this.font = font;
    }

    private FontBuilder(Font font) {
        this.font = font;
    }

    public FontBuilder withStyle(int style) {
        this.style = style;

        return this;
    }

    public FontBuilder ofSize(int size) {
        this.size = size;

        return this;
    }

    public Font build() {
        // deriveFont(int) replaces the base font's style, so a bold font passed to newFont(Font)
        // comes out plain unless withStyle is called. The derived font is stored back in the
        // field, so a second build starts from it.
        this.font = this.font.deriveFont(this.style).deriveFont((float) this.size);

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        ge.registerFont(this.font);

        return this.font;
    }

    private static String getFontNameForLocale(Locale locale) {
        if (locale == null) {
            return "SansSerif";
        }

        String language = locale.getLanguage();

        // Example: Locale.JAPAN has language "ja" and yields the logical font Dialog, while
        // Locale.FRANCE and a null locale yield SansSerif.
        if ("zh".equals(language) || "ja".equals(language) || "ko".equals(language)) {
            return "Dialog";
        }

        return "SansSerif";
    }
}
