package io.ixlatra.appfuse.calendar;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves whether a date is selectable within a scenario-specific calendar.
 *
 * <p>{@link #resolve(LocalDate, LocalDate)} evaluates an inclusive range for a
 * consuming UI, such as a frontend date picker.</p>
 */
public interface BusinessCalendar {

    /** A scan covers at most this many days, so a calendar that has no
     * selectable day cannot loop forever. */
    int MAX_SCAN_DAYS = 7305;


    /**
     * Resolves a date.
     * @param date the date to resolve.
     * @return the resolved status.
     */
    DayStatus statusOf(LocalDate date);


    /**
     * Tells whether a date is selectable.
     * @param date the date to check.
     * @return {@code true} when the date is selectable.
     */
    default boolean isSelectable(LocalDate date) {
        return statusOf(date).selectable();
    }


    /**
     * Resolves an inclusive date range.
     * @param from the first date.
     * @param to the last date.
     * @return one status per date, in order.
     */
    default List<DayStatus> resolve(LocalDate from, LocalDate to) {

        // from equal to to is allowed and yields a single status.
        if ( to.isBefore(from) ) {
            throw new IllegalArgumentException("The end date must not be before the start date.");
        }

        List<DayStatus> result = new ArrayList<>();
        // Inclusive of to: from Mar 1 to Mar 3 gives three entries. No range cap is applied here.
        for ( LocalDate date = from; !date.isAfter(to); date = date.plusDays(1) ) {
            result.add(statusOf(date));
        }
        return result;
    }


    /**
     * Rejects a date that is not selectable, carrying the resolved status in
     * the thrown exception so the boundary can format a localized message.
     * @param date the date to validate.
     */
    default void validate(LocalDate date) {

        DayStatus status = statusOf(date);
        if ( !status.selectable() ) {
            throw new DateNotSelectableException(status);
        }
    }


    /**
     * Advances a date by a number of selectable days, skipping every
     * non-selectable one - holidays, weekly closures, and rolling-window
     * days all count as gaps. A negative value walks backward.
     * @param from the starting date; it does not count itself as a hit.
     * @param days the number of selectable days to advance; may be negative.
     * @return the resulting date.
     * @throws IllegalStateException when no selectable day exists within
     *         {@link #MAX_SCAN_DAYS} days of {@code from} - a calendar with no
     *         selectable day at all.
     */
    default LocalDate plusSelectableDays(LocalDate from, long days) {

        // For days == 0 the loop never runs, so from itself is returned unchanged, selectable or
        // not.
        int step = days >= 0 ? 1 : -1;
        long remaining = Math.abs(days);
        LocalDate cursor = from;
        int scanned = 0;
        while ( remaining > 0 ) {
            cursor = cursor.plusDays(step);
            // Counts every day visited, not only selectable ones. Any request needing more than
            // MAX_SCAN_DAYS steps throws, even when every day is selectable.
            if ( ++scanned > MAX_SCAN_DAYS ) {
                throw new IllegalStateException("No selectable day found within "
                        + MAX_SCAN_DAYS + " days from " + from + ".");
            }
            // The cursor moves before this check, so from is never counted as a hit.
            if ( statusOf(cursor).selectable() ) {
                remaining--;
            }
        }
        return cursor;
    }
}
