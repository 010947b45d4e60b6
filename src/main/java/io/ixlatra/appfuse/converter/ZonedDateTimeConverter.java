/*
 * Turns ZonedDateTimes, Dates, epoch milliseconds and patterned text into a ZonedDateTime in a
 * zone fixed at construction. Every input that is not already a ZonedDateTime is reduced to an
 * instant and then placed in defaultZoneId. Text is first parsed by a SimpleDateFormat whose zone
 * is set to the same id. Null or blank text gives null, and other types throw ConversionException.
 */
package io.ixlatra.appfuse.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

public class ZonedDateTimeConverter implements Converter<ZonedDateTime> {

  private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

  private final SimpleDateFormat formatter;
  private final ZoneId defaultZoneId;

  public ZonedDateTimeConverter(String pattern, ZoneId zoneId) {
    this.formatter = new SimpleDateFormat(pattern);
    this.formatter.setTimeZone(TimeZone.getTimeZone(zoneId));
    this.defaultZoneId = zoneId;
  }

  public ZonedDateTimeConverter() {
    this(DEFAULT_PATTERN, ZoneId.systemDefault());
  }

  @Override
  public ZonedDateTime convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }
    if (value instanceof ZonedDateTime zonedDateTime) {
      // A ZonedDateTime is returned unchanged, keeping its own zone rather than defaultZoneId.
      return zonedDateTime;
    }
    if (value instanceof Date date) {
      return toZonedDateTime(date, defaultZoneId);
    }
    if (value instanceof Long longMillis) {
      return toZonedDateTime(longMillis, defaultZoneId);
    }
    if (value instanceof Integer intMillis) {
      // Integer values are milliseconds here as well, so 1000 is one second after the epoch.
      return toZonedDateTime(intMillis, defaultZoneId);
    }
    if (value instanceof String string) {
      if (string.trim().isEmpty()) {
        return null;
      }
      return toZonedDateTime(string, defaultZoneId);
    }

    throw new ConversionException(
        "ZonedDateTimeConverter cannot handle type: " + value.getClass().getName());
  }

  private ZonedDateTime toZonedDateTime(Integer millis, ZoneId zoneId) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), zoneId);
  }

  private ZonedDateTime toZonedDateTime(Long millis, ZoneId zoneId) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), zoneId);
  }

  private ZonedDateTime toZonedDateTime(Date date, ZoneId zoneId) {
    return ZonedDateTime.ofInstant(date.toInstant(), zoneId);
  }

  private ZonedDateTime toZonedDateTime(String string, ZoneId zoneId) throws ConversionException {
    try {
      Date date = formatter.parse(string);
      // The offset parsed from the text is not kept: 10:00:00.000Z read with a defaultZoneId two
      // hours ahead of UTC yields 12:00 in that zone.
      return toZonedDateTime(date, zoneId);
    } catch (ParseException e) {
      throw new ConversionException("Cannot parse String '" + string + "' to ZonedDateTime", e);
    }
  }
}
