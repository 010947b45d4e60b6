package io.ixlatra.appfuse.calendar;

import io.ixlatra.appfuse.exception.InvalidDataException;
import io.ixlatra.appfuse.exception.NotFoundException;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable registry of {@link BusinessCalendar} beans, keyed by name.
 *
 * <p>Names are normalized at construction. A bean {@code sessionCalendar}
 * is exposed as {@code session}; {@code appointment} remains {@code appointment}.
 * Fail-fast duplicate detection makes wiring conflicts impossible to miss.</p>
 */
public final class BusinessCalendarCatalog {

    /** Default cap, in days, on the range one {@link #resolve} call may span. */
    public static final long DEFAULT_MAX_RANGE_DAYS = 400;

    private static final String BEAN_SUFFIX = "Calendar";

    private final Map<String, BusinessCalendar> calendars;

    private final long maxRangeDays;


    /**
     * Builds the catalog with the default range cap.
     * @param calendars the discovered calendars.
     */
    public BusinessCalendarCatalog(Map<String, BusinessCalendar> calendars) {

        this(calendars, DEFAULT_MAX_RANGE_DAYS);
    }


    /**
     * Builds the catalog.
     * @param calendars the discovered calendars.
     * @param maxRangeDays the most days one {@link #resolve} call may span;
     *        {@code 0} allows only a single day.
     */
    public BusinessCalendarCatalog(Map<String, BusinessCalendar> calendars,
                                   long maxRangeDays) {

        if ( maxRangeDays < 0 ) {
            throw new IllegalArgumentException("maxRangeDays must not be negative.");
        }

        // normalize throws on a name clash, so construction fails rather than one calendar
        // replacing another.
        this.calendars = normalize(Objects.requireNonNull(calendars,
                "calendars is required."));

        this.maxRangeDays = maxRangeDays;
    }


    /**
     * Returns a calendar by name.
     * @param name the calendar name. Matching is case-sensitive; an unknown
     *             name fails, never falling back silently.
     * @return the calendar.
     */
    public BusinessCalendar require(String name) {

        BusinessCalendar calendar = calendars.get(name);
        if ( calendar == null ) {
            throw new NotFoundException("Calendar not found: ${0}", name);
        }
        return calendar;
    }


    /**
     * Resolves a calendar over an inclusive range.
     * @param name the calendar name.
     * @param from the first date.
     * @param to the last date.
     * @return one status per date, in order.
     */
    public List<DayStatus> resolve(String name, LocalDate from, LocalDate to) {

        Objects.requireNonNull(from, "from is required.");
        Objects.requireNonNull(to, "to is required.");

        if ( to.isBefore(from) ) {
            throw new InvalidDataException("The end date must not be before the start date.");
        }

        // DAYS.between counts the gap, not the dates: a cap of 400 allows 401 dates, and 0 allows
        // only from == to. Range checks run before the name lookup, so a bad range fails even for
        // an unknown name.
        if ( ChronoUnit.DAYS.between(from, to) > maxRangeDays ) {
            throw new InvalidDataException("The date range must not exceed ${0} days.",
                    maxRangeDays);
        }

        return require(name).resolve(from, to);
    }


    /**
     * Returns every registered calendar, by normalized name.
     * @return the calendar map.
     */
    public Map<String, BusinessCalendar> calendars() {
        // This is the unmodifiable copy built in normalize; callers cannot alter the registry
        // through it.
        return calendars;
    }


    private static Map<String, BusinessCalendar> normalize(Map<String, BusinessCalendar> beans) {

        Map<String, BusinessCalendar> normalized = new LinkedHashMap<>();
        beans.forEach((beanName, calendar) -> {
            // Only a case-sensitive trailing "Calendar" is stripped, once: "sessionCalendar"
            // becomes "session", while "sessioncalendar" stays as is.
            String name = beanName.endsWith(BEAN_SUFFIX)
                    ? beanName.substring(0, beanName.length() - BEAN_SUFFIX.length())
                            : beanName;
            // A clash arises when, for example, both "session" and "sessionCalendar" are
            // registered.
            BusinessCalendar previous = normalized.putIfAbsent(name, calendar);
            if ( previous != null ) {
                throw new IllegalArgumentException("Duplicate calendar name: " + name);
            }
        });
        // Map.copyOf does not keep insertion order, so iteration order here is unspecified. It
        // also rejects a null calendar.
        return Map.copyOf(normalized);
    }
}
