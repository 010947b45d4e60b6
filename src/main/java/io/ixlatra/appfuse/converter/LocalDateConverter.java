/*
 * Turns LocalDates, Dates, epoch milliseconds and patterned text into a LocalDate, taking the
 * calendar day in one zone fixed at construction. Text is first parsed by a SimpleDateFormat set
 * to that same zone and then follows the Date path. Null or blank text gives null; other types
 * throw ConversionException.
 */
package io.ixlatra.appfuse.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

public class LocalDateConverter implements Converter<LocalDate> {

  private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

  private final SimpleDateFormat formatter;
  private final ZoneId defaultZoneId;

  public LocalDateConverter(String pattern, ZoneId zoneId) {
    this.formatter = new SimpleDateFormat(pattern);
    // Without this, a zone-less pattern would be read in the JVM default zone, and the day could
    // shift when it is taken in zoneId.
    this.formatter.setTimeZone(TimeZone.getTimeZone(zoneId));
    this.defaultZoneId = zoneId;
  }

  public LocalDateConverter() {
    this(DEFAULT_PATTERN, ZoneId.systemDefault());
  }

  @Override
  public LocalDate convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }
    if (value instanceof LocalDate localDate) {
      return localDate;
    }
    if (value instanceof Date date) {
      return toLocalDate(date, defaultZoneId);
    }
    if (value instanceof Long longMillis) {
      return toLocalDate(longMillis, defaultZoneId);
    }
    // An Integer is read as milliseconds too, so it reaches at most 2147483647 ms, about 24.8 days
    // after the epoch.
    if (value instanceof Integer intMillis) {
      return toLocalDate(intMillis, defaultZoneId);
    }
    if (value instanceof String string) {
      if (string.trim().isEmpty()) {
        return null;
      }
      return toLocalDate(string, defaultZoneId);
    }

    throw new ConversionException(
        "LocalDateConverter cannot handle type: " + value.getClass().getName());
  }

  private LocalDate toLocalDate(Integer millis, ZoneId zoneId) {
    return LocalDate.ofInstant(Instant.ofEpochMilli(millis), zoneId);
  }

  private LocalDate toLocalDate(Long millis, ZoneId zoneId) {
    return LocalDate.ofInstant(Instant.ofEpochMilli(millis), zoneId);
  }

  private LocalDate toLocalDate(Date date, ZoneId zoneId) {
    return LocalDate.ofInstant(date.toInstant(), zoneId);
  }

  /**
   * The pattern is parsed in defaultZoneId, and the day is then taken in the same zone, so the
   * day is kept.
   */
  private LocalDate toLocalDate(String string, ZoneId zoneId) throws ConversionException {
    try {
      // SimpleDateFormat is lenient by default, so out-of-range fields roll over, and parse can
      // stop before the end of the text, ignoring whatever follows the pattern.
      Date date = formatter.parse(string);
      return toLocalDate(date, zoneId);
    } catch (ParseException e) {
      throw new ConversionException("Cannot parse String '" + string + "' to LocalDate", e);
    }
  }
}
