package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.ParagraphStyle;

import java.util.List;
import java.util.Objects;

/**
 * Per-page summary band with left and right content, and separate content for
 * the last page.
 *
 * @param everyPage   summary content rendered on every page
 * @param lastPage    content for the document's last page (may equal everyPage)
 * @param style       paragraph style for the band
 * @param gap         gap between the content area and the band
 * @param paddingTop  top padding of the band
 * @param paddingBottom bottom padding of the band
 * @param reserveHeight height reserved for the band
 * @param rule        line style of the band's rule, or {@code null} for none
 * @param paddingLeft left padding of the band
 * @param paddingRight right padding of the band
 */
public record PageSummary(PageRegion everyPage, PageRegion lastPage, ParagraphStyle style, Length gap,
        Length paddingTop, Length paddingBottom, Length reserveHeight, LineStyle rule,
        Length paddingLeft, Length paddingRight) {

    /**
     * Shorthand for the full constructor with left and right padding both set to zero points.
     */
    public PageSummary(PageRegion everyPage, PageRegion lastPage, ParagraphStyle style, Length gap,
            Length paddingTop, Length paddingBottom, Length reserveHeight, LineStyle rule) {
        this(everyPage, lastPage, style, gap, paddingTop, paddingBottom, reserveHeight, rule,
                Length.ofPoint(0.0), Length.ofPoint(0.0));
    }

    /**
     * Only style and rule may be null. Every other component is required, so a null padding or gap
     * fails here.
     */
    public PageSummary {
        Objects.requireNonNull(everyPage, "everyPage");
        Objects.requireNonNull(lastPage, "lastPage");
        Objects.requireNonNull(gap, "gap");
        Objects.requireNonNull(paddingTop, "paddingTop");
        Objects.requireNonNull(paddingBottom, "paddingBottom");
        Objects.requireNonNull(reserveHeight, "reserveHeight");
        Objects.requireNonNull(paddingLeft, "paddingLeft");
        Objects.requireNonNull(paddingRight, "paddingRight");
    }

    /**
     * The constructor and build() are package-private, so only code in this package can create and
     * build a summary.
     */
    public static final class Builder {
        private List<Inline> left = List.of();
        private List<Inline> right = List.of();
        /**
         * Null means "not set". build() then falls back to the every-page side.
         */
        private List<Inline> lastLeft;
        private List<Inline> lastRight;
        private ParagraphStyle style;
        private Length gap = Length.ofPoint(0.0);
        private Length paddingTop = Length.ofPoint(0.0);
        private Length paddingBottom = Length.ofPoint(0.0);
        private Length paddingLeft = Length.ofPoint(0.0);
        private Length paddingRight = Length.ofPoint(0.0);
        private Length reserveHeight = Length.ofPoint(0.0);
        private LineStyle rule;

        Builder() {
        }

        /**
         * List.of copies the array and throws on a null element. Later changes to the caller's
         * array do not reach the builder.
         */
        public Builder left(Inline... inlines) {
            this.left = List.of(inlines);
            return this;
        }

        public Builder right(Inline... inlines) {
            this.right = List.of(inlines);
            return this;
        }

        public Builder lastPageLeft(Inline... inlines) {
            this.lastLeft = List.of(inlines);
            return this;
        }

        public Builder lastPageRight(Inline... inlines) {
            this.lastRight = List.of(inlines);
            return this;
        }

        public Builder style(ParagraphStyle style) {
            this.style = style;
            return this;
        }

        public Builder gap(Length gap) {
            this.gap = gap;
            return this;
        }

        /** Sets the top and bottom padding (left/right padding unchanged). */
        public Builder padding(Length top, Length bottom) {
            this.paddingTop = top;
            this.paddingBottom = bottom;
            return this;
        }

        /** Sets top/right/bottom/left padding. */
        public Builder padding(Length top, Length right, Length bottom, Length left) {
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            this.paddingLeft = left;
            return this;
        }

        public Builder reserveHeight(Length height) {
            this.reserveHeight = height;
            return this;
        }

        public Builder rule(LineStyle rule) {
            this.rule = rule;
            return this;
        }

        /**
         * Each last-page side falls back on its own. If only lastPageRight is set, the last page
         * keeps the every-page left content with the new right content. Both regions get an empty
         * middle list.
         */
        PageSummary build() {
            return new PageSummary(
                    new PageRegion(left, List.of(), right, false),
                    new PageRegion(lastLeft == null ? left : lastLeft, List.of(),
                            lastRight == null ? right : lastRight, false),
                    style, gap, paddingTop, paddingBottom, reserveHeight, rule, paddingLeft, paddingRight);
        }
    }
}
