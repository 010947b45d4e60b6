/*
 * Answers holiday and working-day questions from yearly calendars fetched through the almanac
 * client and cached by year. Every calendar-based query goes through getCalendarDayList, which
 * fetches, sorts and caches a whole year. Single-day checks search that list, while working-day
 * arithmetic walks it by day-of-year index and moves into adjacent years as needed. Date overloads
 * convert through the Asia/Taipei zone. Failures in the holiday and working-day queries are logged
 * and returned as null, while findCalendarDays lets them propagate.
 */
package io.ixlatra.appfuse.almanac.calendar;

import io.ixlatra.appfuse.almanac.AlmanacClient;
import io.ixlatra.appfuse.almanac.AlmanacException;
import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.builder.CacheBuilder;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CalendarService {

    private static final ZoneId ZONE = ZoneId.of("Asia/Taipei");

    private static final String CACHE_NAME = "almanac-calendar";

    private final AlmanacClient client;

    private final Cache<Integer, ArrayList> cache;

    public CalendarService(AlmanacClient client, CacheManager cacheManager, Duration ttl) {
        this.client = client;
        this.cache = CacheBuilder.newCache(cacheManager, CACHE_NAME, Integer.class, ArrayList.class)
                .heap(8)
                .persistentDisk(20)
                .ttl(ttl)
                .build();
    }

    public Boolean isWorkingDay(Date date) {
        return isWorkingDay(toLocalDate(date));
    }

    public Boolean isHoliday(Date date) {
        return isHoliday(toLocalDate(date));
    }

    public Boolean isWorkingDay(LocalDate localDate) {
        Boolean holiday = isHoliday(localDate);
        // Null means the holiday status could not be determined, and it is passed through rather
        // than guessed.
        return holiday == null ? null : !holiday;
    }

    public Boolean isHoliday(LocalDate localDate) {
        try {
            return getCalendarDay(localDate).holiday();
        } catch (RuntimeException e) {
            log.warn("Failed to retrieve the calendar data for {}.", localDate, e);
            return null;
        }
    }

    /**
     * Converts the result back to the start of that day in the service zone, and a null result
     * stays null.
     */
    public Date plusWorkingDays(Date date, long workingDays) {
        LocalDate result = plusWorkingDays(toLocalDate(date), workingDays);
        return result == null ? null : Date.from(result.atStartOfDay(ZONE).toInstant());
    }

    public Date minusWorkingDays(Date date, long workingDays) {
        LocalDate result = minusWorkingDays(toLocalDate(date), workingDays);
        return result == null ? null : Date.from(result.atStartOfDay(ZONE).toInstant());
    }

    /**
     * Relies on each year's list holding one entry per day, sorted by date, so index dayOfYear - 1
     * is that day. With zero working days the start date is returned unchanged, even if it is a
     * holiday. For example, starting on a Friday with weekends marked as holidays, 1 working day
     * skips Saturday and Sunday and returns Monday.
     */
    public LocalDate plusWorkingDays(LocalDate localDate, long workingDays) {
        if (workingDays < 0) {
            return minusWorkingDays(localDate, -workingDays);
        }

        try {
            int year = localDate.getYear();
            List<CalendarDay> list = getCalendarDayList(year);
            int dayOfYear = localDate.getDayOfYear();

            CalendarDay day = list.get(dayOfYear - 1);

            dayOfYear++;
            while (workingDays > 0) {
                // Past the last entry of the year, the walk continues from the first day of the
                // next year's calendar, which may trigger another fetch.
                if (dayOfYear > list.size()) {
                    dayOfYear = 1;
                    year++;
                    list = getCalendarDayList(year);
                }
                day = list.get(dayOfYear - 1);
                if (!day.holiday()) {
                    workingDays--;
                }
                dayOfYear++;
            }

            return day.date();
        } catch (RuntimeException e) {
            log.warn("Failed to add working days from {}.", localDate, e);
            return null;
        }
    }

    public LocalDate minusWorkingDays(LocalDate localDate, long workingDays) {
        if (workingDays < 0) {
            return plusWorkingDays(localDate, -workingDays);
        }

        try {
            int year = localDate.getYear();
            List<CalendarDay> list = getCalendarDayList(year);
            int dayOfYear = localDate.getDayOfYear();

            CalendarDay day = list.get(dayOfYear - 1);

            dayOfYear--;
            while (workingDays > 0) {
                // Before the first day of the year, the walk jumps to the last day of the previous
                // year, using that year's length (365 or 366) as the index.
                if (dayOfYear == 0) {
                    year--;
                    dayOfYear = LocalDate.of(year, 1, 1).lengthOfYear();
                    list = getCalendarDayList(year);
                }
                day = list.get(dayOfYear - 1);
                if (!day.holiday()) {
                    workingDays--;
                }
                dayOfYear--;
            }

            return day.date();
        } catch (RuntimeException e) {
            log.warn("Failed to subtract working days from {}.", localDate, e);
            return null;
        }
    }

    public LocalDate plusCalendarDays(LocalDate localDate, long calendarDays) {
        return localDate.plusDays(calendarDays);
    }

    public LocalDate minusCalendarDays(LocalDate localDate, long calendarDays) {
        return localDate.minusDays(calendarDays);
    }

    public List<CalendarDay> findCalendarDays(int year) {
        return getCalendarDayList(year);
    }

    /**
     * Searches the year's list for the exact date. A date missing from the list raises an
     * exception, which isHoliday turns into null.
     */
    private CalendarDay getCalendarDay(LocalDate localDate) {
        return getCalendarDayList(localDate.getYear()).stream()
                .filter(day -> localDate.equals(day.date()))
                .findFirst()
                .orElseThrow(() -> new AlmanacException("No calendar entry for " + localDate));
    }

    private List<CalendarDay> getCalendarDayList(int year) {
        ArrayList cached = cache.get(year);
        if (cached != null) {
            return cached;
        }

        List<CalendarDay> fetched = client.getList("/calendar/" + year, CalendarDay.class);
        // A null or empty response counts as unavailable and nothing is cached, so the next call
        // tries the fetch again.
        if (fetched == null || fetched.isEmpty()) {
            throw new AlmanacException("The calendar is not available for " + year + ".");
        }
        ArrayList<CalendarDay> days = new ArrayList<>(fetched);
        // Sorting puts the list in date order, which the working-day walks depend on.
        days.sort(Comparator.comparing(CalendarDay::date));
        cache.put(year, days);
        return days;
    }

    private static LocalDate toLocalDate(Date date) {
        // Reads the instant in the service zone, so the same Date can map to a different day than
        // it would in the JVM's default zone.
        return LocalDateTime.ofInstant(date.toInstant(), ZONE).toLocalDate();
    }
}
