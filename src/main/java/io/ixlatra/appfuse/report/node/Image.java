package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.List;
import java.util.Objects;

/**
 * An embedded image with optional size, alternative text and caption.
 */
public record Image(String id, ImageData data, Length width, Length height, String altText, List<Inline> caption)
        implements Block {

    public Image {
        Objects.requireNonNull(data, "data");
        // Width, height and caption may be null; a null caption becomes an empty list.
        caption = caption == null ? List.of() : List.copyOf(caption);
    }
}
