/*
 * Contract for measuring text in a resolved style into font-tagged segments with widths and a
 * total, and for querying the available font families.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.internal.StyleResolver;

import java.util.List;

/** Measures resolved text. */
public interface TextMeasurer {

    Measured measure(String text, StyleResolver.ResolvedText style, String path);
    boolean hasFamily(String family);
    String defaultFamily();

    /** Opaque font identity carried into rendering. */
    interface FontHandle {}

    record Segment(FontHandle font, String text, double width, boolean oblique) {}
    record Measured(List<Segment> segments, double width) {}
}
