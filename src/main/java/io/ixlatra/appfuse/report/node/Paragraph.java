/*
 * A block of inline content with an optional id and style. Both factories leave id and style null.
 */
package io.ixlatra.appfuse.report.node;

import java.util.List;
import java.util.Objects;

/** A paragraph as a composition of inlines. */
public record Paragraph(String id, List<Inline> inlines, ParagraphStyle style) implements Block {
    public Paragraph {
        // Inlines are required and copied to an unmodifiable list, while id and style may be null.
        inlines = List.copyOf(Objects.requireNonNull(inlines, "inlines"));
    }

    public static Paragraph of(String text) {
        return new Paragraph(null, List.of(Text.of(text)), null);
    }

    public static Paragraph of(Inline... inlines) {
        return new Paragraph(null, List.of(inlines), null);
    }
}
