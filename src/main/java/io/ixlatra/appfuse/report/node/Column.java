package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.List;
import java.util.Objects;

/**
 * One table column. A {@code null} {@code align} defaults to {@link Align#LEFT}.
 */
public record Column(String id, List<Inline> title, float weight, Align align, Length minWidth) {

    public Column {
        // The title list is copied and must not contain nulls. id and minWidth may stay null.
        title = List.copyOf(Objects.requireNonNull(title, "title"));
        // Normalised here, so align() never returns null.
        align = align == null ? Align.LEFT : align;
    }

    /**
     * @param id     column id, may be {@code null}
     * @param title  the header text
     * @param weight relative width weight
     * @param align  horizontal alignment, {@link Align#LEFT} when {@code null}
     * @return a column with a plain-text title and no minimum width
     */
    public static Column of(String id, String title, float weight, Align align) {
        return new Column(id, List.of(Text.of(title)), weight, align, null);
    }
}
