/*
 * Holds four page margins, clockwise from the top, and rejects a null side at construction.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.measure.Length;

import java.util.Objects;

/**
 * Page margins.
 */
public record Margins(Length top, Length right, Length bottom, Length left) {

    /**
     * Each check passes the name of its side, so the NullPointerException message tells which
     * margin was null.
     */
    public Margins {
        Objects.requireNonNull(top, "top");
        Objects.requireNonNull(right, "right");
        Objects.requireNonNull(bottom, "bottom");
        Objects.requireNonNull(left, "left");
    }

    /** The same margin on all four sides. */
    public static Margins of(Length all) {
        // A null argument fails in the constructor with the message top.
        return new Margins(all, all, all, all);
    }
}
