package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.Objects;

/** An empty block with a fixed height. */
public record Spacer(Length height) implements Block {
    public Spacer {
        // Height is required; its size is not checked here.
        Objects.requireNonNull(height, "height");
    }
}
