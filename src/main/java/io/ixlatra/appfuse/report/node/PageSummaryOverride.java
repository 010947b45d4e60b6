/*
 * Holds optional left and right inline content that replaces the summary on a section's final
 * page. The Builder sets either side independently.
 */
package io.ixlatra.appfuse.report.node;

import java.util.List;

/** A declarative replacement of the final page's summary. */
public record PageSummaryOverride(List<Inline> left, List<Inline> right) {
    public PageSummaryOverride {
        // Null is kept rather than turned into an empty list, so a side that is not set stays
        // null, distinct from one explicitly set to no content.
        left = left == null ? null : List.copyOf(left);
        right = right == null ? null : List.copyOf(right);
    }

    public static final class Builder {
        private List<Inline> left;
        private List<Inline> right;

        public Builder left(Inline... inlines) {
            left = List.of(inlines);
            return this;
        }

        public Builder right(Inline... inlines) {
            right = List.of(inlines);
            return this;
        }

        public PageSummaryOverride build() {
            return new PageSummaryOverride(left, right);
        }
    }
}
