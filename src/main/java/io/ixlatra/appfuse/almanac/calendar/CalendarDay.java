/*
 * One calendar date with its holiday flag and description, serializable so it can be cached.
 */
package io.ixlatra.appfuse.almanac.calendar;

import java.io.Serializable;
import java.time.LocalDate;

public record CalendarDay(LocalDate date, boolean holiday, String description) implements Serializable {

    private static final long serialVersionUID = 1L;
}
