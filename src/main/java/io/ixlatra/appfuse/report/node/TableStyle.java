/*
 * Holds table presentation settings as an immutable record in which a null field means the value
 * is inherited from an outer style. Each with method copies all ten components and replaces one,
 * so a style is built by chaining calls from inherit(). overlay merges an override onto this
 * style: most fields take the override's value when it is non-null, while text and cellBorders are
 * merged field by field through their own overlay methods.
 */
package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

/** Presentation settings for a table. Null fields inherit. */
public record TableStyle(
        TextStyle text,
        ReportColor headerFill,
        ReportColor groupFill,
        ReportColor totalFill,
        LineStyle rule,
        Length cellPadding,
        String continuationLabel,
        CellBorders cellBorders,
        LineStyle pageBottomRule,
        Boolean pageBottomRuleOnContinuationOnly) {
    /**
     * Leaves pageBottomRuleOnContinuationOnly null so it inherits; the two shorter constructors
     * below chain through this one, each passing null for the components it omits.
     */
    public TableStyle(TextStyle text, ReportColor headerFill, ReportColor groupFill,
            ReportColor totalFill, LineStyle rule, Length cellPadding, String continuationLabel,
            CellBorders cellBorders, LineStyle pageBottomRule) {
        this(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel,
                cellBorders, pageBottomRule, null);
    }

    /**
     * Omits the page-bottom rule, so that rule and its continuation flag both stay null.
     */
    public TableStyle(TextStyle text, ReportColor headerFill, ReportColor groupFill,
            ReportColor totalFill, LineStyle rule, Length cellPadding, String continuationLabel,
            CellBorders cellBorders) {
        this(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel,
                cellBorders, null);
    }

    /**
     * Takes the first seven settings only; cellBorders and both page-bottom settings end up null.
     */
    public TableStyle(TextStyle text, ReportColor headerFill, ReportColor groupFill,
            ReportColor totalFill, LineStyle rule, Length cellPadding, String continuationLabel) {
        this(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, null);
    }

    /**
     * One shared all-null instance is enough because the record is immutable and every with method
     * returns a new copy.
     */
    private static final TableStyle INHERIT = new TableStyle(null, null, null, null, null, null, null);

    public static TableStyle inherit() { return INHERIT; }

    public TableStyle withText(TextStyle text) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    public TableStyle withHeaderFill(ReportColor headerFill) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    public TableStyle withGroupFill(ReportColor groupFill) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    public TableStyle withTotalFill(ReportColor totalFill) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    public TableStyle withRule(LineStyle rule) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    public TableStyle withCellPadding(Length cellPadding) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    public TableStyle withContinuationLabel(String continuationLabel) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    /**
     * The parameter is named borders but it fills the cellBorders component.
     */
    public TableStyle withCellBorders(CellBorders borders) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, borders, pageBottomRule, pageBottomRuleOnContinuationOnly);
    }

    public TableStyle withPageBottomRule(LineStyle line) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, line, pageBottomRuleOnContinuationOnly);
    }

    /**
     * The flag is a boxed Boolean so that null can mean inherit, which is distinct from true or
     * false.
     */
    public TableStyle withPageBottomRuleOnContinuationOnly(Boolean only) {
        return new TableStyle(text, headerFill, groupFill, totalFill, rule, cellPadding, continuationLabel, cellBorders, pageBottomRule, only);
    }

    /**
     * A null override returns this unchanged. A plain field is replaced only where the override's
     * value is non-null: a base headerFill of red with an override headerFill of null stays red,
     * while an override groupFill of blue replaces the base groupFill. For text and cellBorders, a
     * null base takes the override's value whole; otherwise the nested overlay merges the two.
     */
    public TableStyle overlay(TableStyle override) {
        if (override == null) return this;
        return new TableStyle(text == null ? override.text : text.overlay(override.text),
                override.headerFill != null ? override.headerFill : headerFill,
                override.groupFill != null ? override.groupFill : groupFill,
                override.totalFill != null ? override.totalFill : totalFill,
                override.rule != null ? override.rule : rule,
                override.cellPadding != null ? override.cellPadding : cellPadding,
                override.continuationLabel != null ? override.continuationLabel : continuationLabel,
                cellBorders == null ? override.cellBorders : cellBorders.overlay(override.cellBorders),
                override.pageBottomRule != null ? override.pageBottomRule : pageBottomRule,
                override.pageBottomRuleOnContinuationOnly != null ? override.pageBottomRuleOnContinuationOnly : pageBottomRuleOnContinuationOnly);
    }
}
