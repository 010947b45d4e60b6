package io.ixlatra.appfuse.calendar;

/**
 * Reason codes a {@link BusinessCalendar} reports for a non-selectable day.
 *
 * <p>Applications may close dates with their own reason codes as well.</p>
 */
public final class ReasonCodes {

    /** A past date. */
    public static final String PAST = "PAST";

    /** A government holiday day. */
    public static final String HOLIDAY = "HOLIDAY";

    /** A weekly weekday closure, such as a weekend. */
    public static final String CLOSED_WEEKLY = "CLOSED_WEEKLY";

    /** Inside the minimum-notice {@linkplain Calendars.Builder#leadDays lead time}. */
    public static final String LEAD_TIME = "LEAD_TIME";

    /** Beyond the how-far-ahead {@linkplain Calendars.Builder#maxAdvance advance-booking} window. */
    public static final String OUT_OF_RANGE = "OUT_OF_RANGE";

    /** A plain closure with no more specific reason. */
    public static final String CLOSED = "CLOSED";


    /**
     * Constants only. These values travel in DayStatus.reasonCode and in
     * DateNotSelectableException messages, so changing one changes what callers and UIs receive.
     */
    private ReasonCodes() {
    }
}
