/*
 * Describes a header or footer for a section's pages. It holds inline content in left, center and
 * right slots, optional block content, a paragraph style, spacing lengths, an optional rule and a
 * page number digit count. The canonical constructor requires the lists and lengths but allows
 * style and rule to be null. The Builder starts from defaults, so a region can be built by setting
 * only what differs.
 */
package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.List;
import java.util.Objects;

/** A header or footer for the pages occupied by a section. */
public record SectionPageRegion(List<Inline> left, List<Inline> center, List<Inline> right,
                                ParagraphStyle style, Length reserveHeight, Length gap,
                                Length paddingTop, Length paddingBottom, LineStyle rule, int pageNumberDigits,
                                List<Block> blocks) {
    /** Constructs a simple inline header or footer region. */
    public SectionPageRegion(List<Inline> left, List<Inline> center, List<Inline> right,
                             ParagraphStyle style, Length reserveHeight, Length gap,
                             Length paddingTop, Length paddingBottom, LineStyle rule,
                             int pageNumberDigits) {
        // Inline-only regions get an empty block list.
        this(left, center, right, style, reserveHeight, gap, paddingTop, paddingBottom,
                rule, pageNumberDigits, List.of());
    }

    public SectionPageRegion {
        // Every list is copied to unmodifiable form and must not be null. style and rule are not
        // checked and may be null.
        blocks = List.copyOf(Objects.requireNonNull(blocks, "blocks"));
        left = List.copyOf(Objects.requireNonNull(left, "left"));
        center = List.copyOf(Objects.requireNonNull(center, "center"));
        right = List.copyOf(Objects.requireNonNull(right, "right"));
        Objects.requireNonNull(reserveHeight, "reserveHeight");
        Objects.requireNonNull(gap, "gap");
        Objects.requireNonNull(paddingTop, "paddingTop");
        Objects.requireNonNull(paddingBottom, "paddingBottom");
    }

    /** Assembles an immutable section region. */
    public static final class Builder {
        /**
         * Defaults are empty slots and blocks, zero reserve height and padding, a 6 pt gap, no
         * style or rule, and pageNumberDigits 10.
         */
        private List<Inline> left = List.of();
        private List<Inline> center = List.of();
        private List<Inline> right = List.of();
        private ParagraphStyle style;
        private List<Block> blocks = List.of();
        private Length reserveHeight = Length.ofPoint(0);
        private Length gap = Length.ofPoint(6);
        private Length paddingTop = Length.ofPoint(0);
        private Length paddingBottom = Length.ofPoint(0);
        private LineStyle rule;
        private int pageNumberDigits = 10;

        public Builder left(Inline... v) { left = List.of(v); return this; }
        public Builder center(Inline... v) { center = List.of(v); return this; }
        public Builder right(Inline... v) { right = List.of(v); return this; }
        public Builder blocks(Block... v) { blocks = List.of(v); return this; }
        /**
         * The copy rejects a null list or a null element here, at the call, rather than later in
         * build.
         */
        public Builder blocks(List<Block> v) { blocks = List.copyOf(v); return this; }
        public Builder style(ParagraphStyle v) { style = v; return this; }
        /**
         * A null length passed to this setter or to gap or padding is accepted here but makes
         * build throw NullPointerException, because the constructor requires all four lengths.
         */
        public Builder reserveHeight(Length v) { reserveHeight = v; return this; }
        public Builder gap(Length v) { gap = v; return this; }
        public Builder padding(Length top, Length bottom) { paddingTop = top; paddingBottom = bottom; return this; }
        public Builder rule(LineStyle v) { rule = v; return this; }
        public Builder pageNumberDigits(int v) { pageNumberDigits = v; return this; }

        /**
         * Each call makes a new region from immutable lists, so the builder can be changed and
         * reused without affecting regions built earlier.
         */
        public SectionPageRegion build() {
            return new SectionPageRegion(left, center, right, style, reserveHeight, gap,
                    paddingTop, paddingBottom, rule, pageNumberDigits, blocks);
        }
    }
}
