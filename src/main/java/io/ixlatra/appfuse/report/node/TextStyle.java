/*
 * Holds inline text settings as an immutable record in which a null field inherits from an outer
 * style; with methods copy the record and change one field, and overlay merges an override onto
 * it.
 */
package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

/** Inline presentation settings. Null fields inherit. */
public record TextStyle(
        String fontFamily,
        Length size,
        FontWeight weight,
        Boolean italic,
        ReportColor color) {

    /**
     * Shared all-null instance returned by inherit().
     */
    private static final TextStyle INHERIT = new TextStyle(null, null, null, null, null);

    public static TextStyle inherit() { return INHERIT; }

    public TextStyle withFontFamily(String fontFamily) { return new TextStyle(fontFamily, size, weight, italic, color); }

    public TextStyle withSize(Length size) { return new TextStyle(fontFamily, size, weight, italic, color); }

    public TextStyle withWeight(FontWeight weight) { return new TextStyle(fontFamily, size, weight, italic, color); }

    public TextStyle withItalic(Boolean italic) { return new TextStyle(fontFamily, size, weight, italic, color); }

    public TextStyle withColor(ReportColor color) { return new TextStyle(fontFamily, size, weight, italic, color); }

    /**
     * A null override returns this. Otherwise each field takes the override's value if it is
     * non-null and keeps this style's value if not, so a base weight of null overlaid with BOLD
     * becomes BOLD, while a base size overlaid with a null size is kept.
     */
    public TextStyle overlay(TextStyle override) {
        if (override == null) return this;
        return new TextStyle(
                override.fontFamily != null ? override.fontFamily : fontFamily,
                override.size != null ? override.size : size,
                override.weight != null ? override.weight : weight,
                override.italic != null ? override.italic : italic,
                override.color != null ? override.color : color);
    }
}
