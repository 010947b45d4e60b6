package io.ixlatra.appfuse.report.node;

import java.util.List;
import java.util.Objects;

/**
 * A section holds child blocks, a title, and an optional id.
 */
public record Section(String id, String title, List<Block> blocks, boolean pageBreakBefore,
                      PageSummaryOverride summaryLastPage, SectionPageRegion header, SectionPageRegion footer) implements Block {

    /** Constructs a section without a per-page header or footer. */
    public Section(String id, String title, List<Block> blocks, boolean pageBreakBefore,
                   PageSummaryOverride summaryLastPage) {
        this(id, title, blocks, pageBreakBefore, summaryLastPage, null, null);
    }

    public Section(String id, String title, List<Block> blocks, boolean pageBreakBefore) {
        // No last-page summary override, header or footer.
        this(id, title, blocks, pageBreakBefore, null);
    }

    public Section {
        // Blocks are required and copied; id, title, summaryLastPage, header and footer may be
        // null.
        blocks = List.copyOf(Objects.requireNonNull(blocks, "blocks"));
    }
}
