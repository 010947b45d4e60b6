package io.ixlatra.appfuse.report.node;

import java.util.List;
import java.util.Objects;

/** A heading at a numbered level, with an optional id and style. */
public record Heading(String id, int level, List<Inline> inlines, ParagraphStyle style) implements Block {

    /**
     * The id and style may be null. The level is not range-checked here.
     */
    public Heading {
        inlines = List.copyOf(Objects.requireNonNull(inlines, "inlines"));
    }

    /**
     * @param level heading level
     * @param text  the heading text, non-{@code null}
     * @return a heading at {@code level} reading {@code text}
     */
    public static Heading of(int level, String text) {
        // No id and no own style, so the heading relies on the document styles.
        return new Heading(null, level, List.of(Text.of(text)), null);
    }
}
