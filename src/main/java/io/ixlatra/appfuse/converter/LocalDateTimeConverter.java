/*
 * Turns LocalDateTimes, Dates, epoch milliseconds and patterned text into a LocalDateTime showing
 * wall-clock time in a zone fixed at construction. Text is parsed into a Date and then follows the
 * Date path, so any offset in the text only fixes the instant and is then dropped. Null or blank
 * text gives null; other types throw.
 */
package io.ixlatra.appfuse.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

public class LocalDateTimeConverter implements Converter<LocalDateTime> {

  private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

  private final SimpleDateFormat formatter;
  private final ZoneId defaultZoneId;

  public LocalDateTimeConverter(String pattern, ZoneId zoneId) {
    this.formatter = new SimpleDateFormat(pattern);
    // The formatter zone applies only when the pattern has no offset field; with the default
    // pattern, the offset written in the text decides the instant.
    this.formatter.setTimeZone(TimeZone.getTimeZone(zoneId));
    this.defaultZoneId = zoneId;
  }

  public LocalDateTimeConverter() {
    this(DEFAULT_PATTERN, ZoneId.systemDefault());
  }

  @Override
  public LocalDateTime convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }
    if (value instanceof LocalDateTime localDateTime) {
      return localDateTime;
    }
    if (value instanceof Date date) {
      return toLocalDateTime(date, defaultZoneId);
    }
    if (value instanceof Long longMillis) {
      return toLocalDateTime(longMillis, defaultZoneId);
    }
    if (value instanceof Integer intMillis) {
      // An Integer is also read as milliseconds, not seconds.
      return toLocalDateTime(intMillis, defaultZoneId);
    }
    if (value instanceof String string) {
      if (string.trim().isEmpty()) {
        return null;
      }
      return toLocalDateTime(string, defaultZoneId);
    }

    throw new ConversionException(
        "LocalDateTimeConverter cannot handle type: " + value.getClass().getName());
  }

  private LocalDateTime toLocalDateTime(Integer millis, ZoneId zoneId) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zoneId);
  }

  private LocalDateTime toLocalDateTime(Long millis, ZoneId zoneId) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zoneId);
  }

  private LocalDateTime toLocalDateTime(Date date, ZoneId zoneId) {
    return LocalDateTime.ofInstant(date.toInstant(), zoneId);
  }

  private LocalDateTime toLocalDateTime(String string, ZoneId zoneId) throws ConversionException {
    try {
      Date date = formatter.parse(string);
      // For example, a time of 10:00:00.000Z read with a defaultZoneId two hours ahead of UTC
      // yields a local time of 12:00.
      return toLocalDateTime(date, zoneId);
    } catch (ParseException e) {
      throw new ConversionException("Cannot parse String '" + string + "' to LocalDateTime", e);
    }
  }
}
