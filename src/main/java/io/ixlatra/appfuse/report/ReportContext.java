/*
 * Pairs the locale and clock that rendering uses, and both are required; the time zone is not
 * stored separately but read from the clock.
 */
package io.ixlatra.appfuse.report;

import java.time.Clock;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Objects;

/**
 * Render-time context: the locale and the clock used while rendering.
 */
public record ReportContext(Locale locale, Clock clock) {

    public ReportContext {
        Objects.requireNonNull(locale, "locale");
        Objects.requireNonNull(clock, "clock");
    }

    public static ReportContext of(Locale locale, Clock clock) {
        return new ReportContext(locale, clock);
    }

    /**
     * Derived from the clock, so pass a clock in the wanted zone.
     */
    public ZoneId zone() {
        return clock.getZone();
    }
}
