/*
 * Turns Dates, epoch numbers and patterned text into a java.util.Date, and formats a Date back to
 * text. Each instance owns one SimpleDateFormat built from the given or default pattern, and that
 * formatter holds mutable parse state.
 */
package io.ixlatra.appfuse.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

public class DateConverter implements Converter<Date> {

  /**
   * X reads an ISO 8601 offset such as Z; SSS counts milliseconds.
   */
  private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

  /**
   * No zone is set, so a pattern without an offset field uses the JVM default zone.
   */
  private final SimpleDateFormat formatter;

  public static DateConverter of(String pattern) {
    return new DateConverter(pattern);
  }

  public DateConverter(String pattern) {
    formatter = new SimpleDateFormat(pattern);
  }

  public DateConverter() {
    this(DEFAULT_PATTERN);
  }

  @Override
  public Date convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Date date) {
      return date;
    }
    // Long counts milliseconds; Short, Double and other Numbers reach the exception.
    if (value instanceof Long epochMillis) {
      return toDate(epochMillis);
    }

    // Integer counts seconds, so 60 gives the same Date as Long 60000.
    if (value instanceof Integer epochSeconds) {
      return toDate(epochSeconds);
    }

    if (value instanceof String string) {
      if (string.trim().isEmpty()) {
        return null;
      }
      return toDate(string);
    }

    throw new ConversionException("DateConverter cannot handle type: " + value.getClass().getName());
  }

  public String format(Date value) {
    return formatter.format(value);
  }

  private Date toDate(String value) throws ConversionException {
    try {
      return formatter.parse(value);
    } catch (ParseException e) {
      throw new ConversionException("Cannot parse String '" + value + "' to Date.", e);
    }
  }

  private Date toDate(Long value) {
    return Date.from(Instant.ofEpochMilli(value));
  }

  private Date toDate(Integer value) {
    return Date.from(Instant.ofEpochSecond(value));
  }
}
