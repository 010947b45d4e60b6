package io.ixlatra.appfuse.calendar;

import io.ixlatra.appfuse.almanac.AlmanacException;
import io.ixlatra.appfuse.almanac.calendar.CalendarDay;
import io.ixlatra.appfuse.almanac.calendar.CalendarService;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Fluent factory for assembling a {@link BusinessCalendar} from rules.
 *
 * <p>{@link #always()} starts from nothing (every date selectable);
 * {@link #government(CalendarService)} starts from the days a government
 * calendar marks as holidays. Every date resolves through the same pipeline
 * regardless of its source, so it appears exactly once, under the
 * highest-priority reason that applies:</p>
 * <ol>
 *   <li>an explicit {@link Builder#open} or {@link Builder#closed} override;</li>
 *   <li>the {@link Builder#noPast() noPast} clock rule;</li>
 *   <li>the {@link Builder#leadDays(int) lead-time} window;</li>
 *   <li>the {@link Builder#maxAdvance(int) advance-booking} window;</li>
 *   <li>{@link Builder#closedOn weekly closure};</li>
 *   <li>custom {@link Builder#rule rules}, in insertion order;</li>
 *   <li>a government calendar day, when one is attached;</li>
 *   <li>otherwise selectable.</li>
 * </ol>
 * <p>The rolling-window rules (2-4) depend only on the clock.</p>
 */
public final class Calendars {

    /** Default time zone: the rolling-window rules read today's date. */
    public static final ZoneId DEFAULT_ZONE = ZoneId.of("Asia/Taipei");


    /**
     * Static factory only; no instances.
     */
    private Calendars() {
    }


    /**
     * Starts a calendar where every date is selectable.
     * @return the builder.
     */
    public static Builder always() {
        // A null government source skips the holiday step entirely.
        return new Builder(null);
    }


    /**
     * Starts a calendar that closes the holidays of a government calendar.
     * @param source the government calendar source.
     * @return the builder.
     */
    public static Builder government(CalendarService source) {
        return new Builder(Objects.requireNonNull(source, "CalendarService is required."));
    }


    /**
     * Assembles a {@link BusinessCalendar}.
     */
    public static final class Builder {

        private final CalendarService government;

        /**
         * A set, so closing the same weekday twice has no extra effect.
         */
        private final Set<DayOfWeek> closedWeekdays = EnumSet.noneOf(DayOfWeek.class);

        /**
         * One entry per date: a later open or closed call for the same date replaces an earlier
         * one, so the last call wins.
         */
        private final Map<LocalDate, DayStatus> overrides = new HashMap<>();

        private final List<Rule> rules = new ArrayList<>();

        private ZoneId zone = DEFAULT_ZONE;

        /**
         * null means build() uses the system clock in the configured zone.
         */
        private Clock clock;

        private boolean noPast;

        /**
         * null turns the rule off, which is distinct from 0.
         */
        private Integer leadDays;

        private Integer maxAdvanceDays;


        private Builder(CalendarService government) {
            this.government = government;
        }


        /**
         * Closes fixed weekdays, every week.
         * @param days the weekdays to close (Sat/Sun for a weekend closure).
         * @return this builder.
         */
        public Builder closedOn(DayOfWeek... days) {

            // A null element throws, but weekdays before it in the array stay added.
            for (DayOfWeek day : days) {
                closedWeekdays.add(Objects.requireNonNull(day));
            }
            return this;
        }


        /**
         * Closes every date before today.
         * @return this builder.
         */
        public Builder noPast() {

            this.noPast = true;
            return this;
        }


        /**
         * Closes dates sooner than {@code days} days ahead of today - the
         * minimum-notice window an order must clear.
         * @param days the lead time in days; {@code 0} closes only the past.
         * @return this builder.
         */
        public Builder leadDays(int days) {

            this.leadDays = days;
            return this;
        }


        /**
         * Closes dates further than {@code days} days ahead of today as
         * {@link ReasonCodes#OUT_OF_RANGE OUT_OF_RANGE}, capping how far
         * ahead the calendar lets a caller book.
         * @param days the advance-booking window in days.
         * @return this builder.
         */
        public Builder maxAdvance(int days) {

            this.maxAdvanceDays = days;
            return this;
        }


        /**
         * Closes one date with the {@code CLOSED} reason.
         * @param date the date to close.
         * @return this builder.
         */
        public Builder closed(LocalDate date) {

            return closed(date, ReasonCodes.CLOSED, null);
        }


        /**
         * Closes one date with an application-defined reason code.
         * @param date the date to close.
         * @param reasonCode the reason code.
         * @return this builder.
         */
        public Builder closed(LocalDate date, String reasonCode) {

            return closed(date, reasonCode, null);
        }


        /**
         * Closes one date, with a note for a UI tooltip.
         * @param date the date to close.
         * @param reasonCode the reason code.
         * @param description the note.
         * @return this builder.
         */
        public Builder closed(LocalDate date, String reasonCode, String description) {

            // The reason code is required; the description may be null.
            this.overrides.put(Objects.requireNonNull(date),
                    DayStatus.closed(date, Objects.requireNonNull(reasonCode), description));
            return this;
        }


        /**
         * Re-opens one date the rules would otherwise close, such as a
         * Saturday the building opens for the Sunday. The override takes
         * precedence over every other rule, the clock rules included.
         * @param date the date to open.
         * @return this builder.
         */
        public Builder open(LocalDate date) {

            this.overrides.put(Objects.requireNonNull(date), DayStatus.selectable(date));
            return this;
        }


        /**
         * Closes every date matching a predicate.
         * @param predicate the predicate.
         * @param reasonCode the reason code.
         * @return this builder.
         */
        public Builder rule(Predicate<LocalDate> predicate, String reasonCode) {

            this.rules.add(new Rule(Objects.requireNonNull(predicate),
                    Objects.requireNonNull(reasonCode)));
            return this;
        }


        /**
         * Sets the time zone the rolling-window rules read today's date in.
         * @param zone the time zone.
         * @return this builder.
         */
        public Builder zone(ZoneId zone) {

            this.zone = Objects.requireNonNull(zone);
            return this;
        }


        /**
         * Injects the clock the rolling-window rules read - the test seam
         * that freezes today's date. When set, {@link #zone} is ignored:
         * the clock carries its own zone.
         * @param clock the clock.
         * @return this builder.
         */
        public Builder clock(Clock clock) {

            // null is accepted here and falls back to the system clock in the configured zone at
            // build time.
            this.clock = clock;
            return this;
        }


        /**
         * Builds the calendar from copies of the configured rules.
         * @return the calendar.
         */
        public BusinessCalendar build() {

            // The clock is fixed at build time. Later builder calls do not affect a calendar
            // already built, so the builder can be reused.
            Clock resolvedClock = clock != null ? clock : Clock.system(zone);
            // The EnumSet overload of copyOf works on an empty set, unlike the generic Collection
            // overload.
            return new CompositeCalendar(government, resolvedClock,
                    EnumSet.copyOf(closedWeekdays), Map.copyOf(overrides), List.copyOf(rules),
                    noPast, leadDays, maxAdvanceDays);
        }
    }


    private record Rule(Predicate<LocalDate> predicate, String reasonCode) {
    }


    private static final class CompositeCalendar implements BusinessCalendar {

        private final CalendarService government;

        private final Clock clock;

        private final Set<DayOfWeek> closedWeekdays;

        private final Map<LocalDate, DayStatus> overrides;

        private final List<Rule> rules;

        private final boolean noPast;

        private final Integer leadDays;

        private final Integer maxAdvanceDays;


        private CompositeCalendar(CalendarService government, Clock clock,
                                  Set<DayOfWeek> closedWeekdays,
                                  Map<LocalDate, DayStatus> overrides, List<Rule> rules,
                                  boolean noPast, Integer leadDays, Integer maxAdvanceDays) {

            this.government = government;
            this.clock = clock;
            this.closedWeekdays = closedWeekdays;
            this.overrides = overrides;
            this.rules = rules;
            this.noPast = noPast;
            this.leadDays = leadDays;
            this.maxAdvanceDays = maxAdvanceDays;
        }


        @Override
        public DayStatus statusOf(LocalDate date) {

            Objects.requireNonNull(date, "date is required.");

            // Checked before the clock is read, so an opened date stays selectable even in the
            // past or inside the lead window.
            DayStatus override = overrides.get(date);
            if ( override != null ) {
                return override;
            }

            // Read on every call, so a date's status changes as the day turns over in the clock's
            // zone.
            LocalDate today = LocalDate.now(clock);
            // Rule order decides the reported reason: a past date reports PAST even when the lead
            // time would also close it.
            if ( noPast && date.isBefore(today) ) {
                return DayStatus.closed(date, ReasonCodes.PAST, null);
            }
            // With leadDays 2 and today Monday, Monday and Tuesday close and Wednesday is the
            // first open day.
            if ( leadDays != null && date.isBefore(today.plusDays(leadDays)) ) {
                return DayStatus.closed(date, ReasonCodes.LEAD_TIME, null);
            }
            // With maxAdvance 30, today + 30 stays open and today + 31 closes.
            if ( maxAdvanceDays != null && date.isAfter(today.plusDays(maxAdvanceDays)) ) {
                return DayStatus.closed(date, ReasonCodes.OUT_OF_RANGE, null);
            }
            if ( closedWeekdays.contains(date.getDayOfWeek()) ) {
                return DayStatus.closed(date, ReasonCodes.CLOSED_WEEKLY, null);
            }

            // The first matching rule wins; a later rule's reason is never reported for that date.
            for (Rule rule : rules) {
                if ( rule.predicate().test(date) ) {
                    return DayStatus.closed(date, rule.reasonCode(), null);
                }
            }

            if ( government != null ) {
                // Fetches the whole year's days on every call. A date missing from the source
                // throws rather than counting as selectable.
                CalendarDay day = lookup(date);
                if ( day.holiday() ) {
                    return DayStatus.closed(date, ReasonCodes.HOLIDAY, day.description());
                }
                // A non-holiday government day still passes its description through.
                return DayStatus.selectable(date, day.description());
            }

            return DayStatus.selectable(date);
        }


        private CalendarDay lookup(LocalDate date) {

            // If the source lists a date twice, the first entry in its returned order wins.
            return government.findCalendarDays(date.getYear()).stream()
                    .filter(day -> date.equals(day.date()))
                    .findFirst()
                    .orElseThrow(() -> new AlmanacException(
                            "No calendar entry for " + date));
        }
    }
}
