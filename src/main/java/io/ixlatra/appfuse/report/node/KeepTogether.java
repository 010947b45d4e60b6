package io.ixlatra.appfuse.report.node;

import java.util.List;
import java.util.Objects;

/**
 * Blocks that must stay on one page, optionally framed by {@code box}.
 */
public record KeepTogether(String id, List<Block> blocks, BoxStyle box) implements Block {

    public KeepTogether {
        // box may be null, in which case the group is kept together without a frame.
        blocks = List.copyOf(Objects.requireNonNull(blocks, "blocks"));
    }
}
