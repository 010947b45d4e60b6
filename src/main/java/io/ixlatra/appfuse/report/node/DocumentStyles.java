package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Document-wide style defaults: text, paragraph, per-level heading, table and box styles. All
 * components are required.
 */
public record DocumentStyles(TextStyle text, ParagraphStyle paragraph,
                             Map<Integer, ParagraphStyle> headings, TableStyle table, BoxStyle box) {

    /**
     * These must stay declared above STANDARD. Static fields initialise in textual order, and
     * STANDARD reads them.
     */
    private static final ReportColor TEXT = ReportColor.rgb(0x1F2328);
    private static final ReportColor RULE = ReportColor.rgb(0xC9CDD2);

    public DocumentStyles {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(paragraph, "paragraph");
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(box, "box");
        // Map.copyOf rejects null keys or values and yields an immutable map. Later changes to a
        // builder's map never reach a built instance.
        headings = Map.copyOf(Objects.requireNonNull(headings, "headings"));
    }

    /**
     * Every standard heading is bold with line height 1.4, 12 pt before, 6 pt after and kept with
     * the next block. Only the size differs per level.
     */
    private static ParagraphStyle heading(double pt) {
        return ParagraphStyle.inherit()
                .withText(TextStyle.inherit().withSize(Length.ofPoint(pt)).withWeight(FontWeight.BOLD))
                .withLineHeight(1.4)
                .withSpaceBefore(Length.ofPoint(12))
                .withSpaceAfter(Length.ofPoint(6))
                .withKeepWithNext(true);
    }

    /**
     * Body text is 10.5 pt. Levels 1 to 4 get 14, 12, 11 and 10.5 pt headings. Levels without an
     * entry have no standard style.
     */
    private static final DocumentStyles STANDARD = new DocumentStyles(
            new TextStyle("sans", Length.ofPoint(10.5), FontWeight.REGULAR, false, TEXT),
            new ParagraphStyle(null, Align.LEFT, 1.75, Length.ofPoint(0), Length.ofPoint(8.4),
                    Length.ofPoint(0), false, 2, 2),
            Map.of(1, heading(14), 2, heading(12), 3, heading(11), 4, heading(10.5)),
            new TableStyle(
                    TextStyle.inherit().withSize(Length.ofPoint(9.0)),
                    ReportColor.rgb(0xE8ECF1),
                    ReportColor.rgb(0xF3F6F9),
                    ReportColor.rgb(0xDDE3EA),
                    new LineStyle(Length.ofPoint(0.3), RULE),
                    Length.ofPoint(3.5),
                    "{group}（續）"),
            new BoxStyle(
                    new LineStyle(Length.ofPoint(0.6), RULE),
                    ReportColor.rgb(0xF3F6F9),
                    Length.ofPoint(10)));

    /**
     * @return the built-in default styles
     */
    public static DocumentStyles standard() {
        return STANDARD;
    }

    /**
     * Starts a builder seeded with {@link #standard()}.
     *
     * @return a builder applying each override onto that default
     */
    public static Builder builder() {
        return new Builder(STANDARD);
    }

    /**
     * Turns these styles into a builder seeded with their values.
     *
     * @return a builder seeded with the current values
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Derives a style by overlaying onto a builder seeded with this style.
     *
     * @param customizer applies each override onto a builder seeded with this style
     * @return the resulting style
     */
    public DocumentStyles with(Consumer<Builder> customizer) {
        // This instance is not modified; the customizer only sees a fresh builder.
        var b = toBuilder();
        customizer.accept(b);
        return b.build();
    }

    /**
     * Accumulates overlays onto a seeded style.
     */
    public static final class Builder {

        private TextStyle text;
        private ParagraphStyle paragraph;
        private final Map<Integer, ParagraphStyle> headings;
        private TableStyle table;
        private BoxStyle box;

        private Builder(DocumentStyles base) {
            text = base.text;
            paragraph = base.paragraph;
            // A mutable sorted copy, so heading() can merge without touching the immutable source
            // map.
            headings = new TreeMap<>(base.headings);
            table = base.table;
            box = base.box;
        }

        /**
         * Overlays settings onto the text style.
         *
         * @param override the more specific style; untouched fields stay
         * @return this builder
         */
        public Builder text(TextStyle override) {
            // Each call overlays the result of earlier calls, so later overrides win field by
            // field.
            text = text.overlay(override);
            return this;
        }

        /**
         * Overlays settings onto the paragraph style.
         *
         * @param override the more specific style; untouched fields stay
         * @return this builder
         */
        public Builder paragraph(ParagraphStyle override) {
            paragraph = paragraph.overlay(override);
            return this;
        }

        /**
         * Overlays settings onto the style for heading {@code level}, or adds it when the level has none.
         *
         * @param level    heading level
         * @param override the more specific style; untouched fields stay
         * @return this builder
         */
        public Builder heading(int level, ParagraphStyle override) {
            // An absent level stores the override as given. An existing level becomes
            // existing.overlay(override). A null override throws, because Map.merge rejects null
            // values.
            headings.merge(level, override, ParagraphStyle::overlay);
            return this;
        }

        /**
         * Overlays settings onto the table style.
         *
         * @param override the more specific style; untouched fields stay
         * @return this builder
         */
        public Builder table(TableStyle override) {
            table = table.overlay(override);
            return this;
        }

        /**
         * Overlays settings onto the box style.
         *
         * @param override the more specific style; untouched fields stay
         * @return this builder
         */
        public Builder box(BoxStyle override) {
            box = box.overlay(override);
            return this;
        }

        /**
         * @return the resulting style
         */
        public DocumentStyles build() {
            // The constructor copies the headings map again, so further builder calls do not alter
            // this result.
            return new DocumentStyles(text, paragraph, headings, table, box);
        }
    }
}
