/*
 * Holds a header or footer band as three inline lists plus a rule flag. The compact constructor
 * rejects null lists and stores unmodifiable copies; List.copyOf also rejects null elements. The
 * Builder starts from empty lists with rule off. Its constructor and build() are package-private,
 * so only this package creates and finishes builders.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.report.node.Inline;

import java.util.List;
import java.util.Objects;

/**
 * The header or footer band of a page. Each side is an independent text flow so
 * authors do not need a table to place text.
 */
public record PageRegion(List<Inline> left, List<Inline> center, List<Inline> right, boolean rule) {

    public PageRegion {
        left = List.copyOf(Objects.requireNonNull(left, "left"));
        center = List.copyOf(Objects.requireNonNull(center, "center"));
        right = List.copyOf(Objects.requireNonNull(right, "right"));
    }

    public static final class Builder {
        private List<Inline> left = List.of();
        private List<Inline> center = List.of();
        private List<Inline> right = List.of();
        private boolean rule;

        Builder() {
        }

        public Builder left(Inline... inlines) {
            // Each call replaces the side's content rather than appending to it; List.of also
            // rejects null elements.
            left = List.of(inlines);
            return this;
        }

        public Builder center(Inline... inlines) {
            center = List.of(inlines);
            return this;
        }

        public Builder right(Inline... inlines) {
            right = List.of(inlines);
            return this;
        }

        public Builder rule(boolean rule) {
            this.rule = rule;
            return this;
        }

        PageRegion build() {
            return new PageRegion(left, center, right, rule);
        }
    }
}
