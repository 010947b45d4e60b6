package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

/** A row style overlay. Null fields are otherwise inherited. */
public record TableRowStyle(Length cellPadding, LineStyle topRule, LineStyle bottomRule) {
    /**
     * A zero-width black line; noRules uses it instead of null, because null rules are inherited
     * rather than disabled.
     */
    private static final LineStyle NONE =
            new LineStyle(Length.ofPoint(0), ReportColor.rgb(0));

    /** A style where all fields are inherited. */
    public static TableRowStyle inherit() {
        return new TableRowStyle(null, null, null);
    }

    /** A style that disables top and bottom rules. */
    public static TableRowStyle noRules() {
        // Cell padding is still inherited.
        return new TableRowStyle(null, NONE, NONE);
    }

    public TableRowStyle withCellPadding(Length l) {
        return new TableRowStyle(l, topRule, bottomRule);
    }

    public TableRowStyle withTopRule(LineStyle r) {
        return new TableRowStyle(cellPadding, r, bottomRule);
    }

    public TableRowStyle withBottomRule(LineStyle r) {
        return new TableRowStyle(cellPadding, topRule, r);
    }
}
