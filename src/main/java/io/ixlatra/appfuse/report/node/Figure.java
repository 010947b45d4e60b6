package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.List;
import java.util.Objects;

/**
 * A figure drawn from vector or raster content into a box of the given width and height.
 */
public record Figure(String id, FigureContent content, Length width, Length height, String altText,
                     List<Inline> caption) implements Block {

    public Figure {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(width, "width");
        Objects.requireNonNull(height, "height");
        // A null caption is normalised to an empty list. id and altText may stay null.
        caption = caption == null ? List.of() : List.copyOf(caption);
    }
}
