/*
 * Converts Instants, epoch numbers and ISO-8601 instant text into an Instant; null or blank text
 * gives null, and other types throw. It holds no state, so one instance can be shared.
 */
package io.ixlatra.appfuse.converter;

import java.time.Instant;
import java.time.format.DateTimeParseException;

public class InstantConverter implements Converter<Instant> {

  public InstantConverter() {
    // Empty
  }

  @Override
  public Instant convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }
    if (value instanceof Instant instant) {
      return instant;
    }
    // Long counts milliseconds and Integer counts seconds, so Long 60000 and Integer 60 give the
    // same Instant.
    if (value instanceof Long epochMillis) {
      return toInstant(epochMillis);
    }
    if (value instanceof Integer epochSeconds) {
      return toInstant(epochSeconds);
    }
    if (value instanceof String string) {
      if (string.trim().isEmpty()) {
        return null;
      }
      // The blank check trims, but the text is parsed as given, so leading or trailing spaces make
      // it fail.
      return toInstant(string);
    }

    throw new ConversionException(
        "InstantConverter cannot handle type: " + value.getClass().getName());
  }

  private Instant toInstant(String value) throws ConversionException {
    try {
      return Instant.parse(value);
    } catch (DateTimeParseException e) {
      throw new ConversionException("Cannot parse String '" + value + "' to Instant.", e);
    }
  }

  private Instant toInstant(Long value) {
    return Instant.ofEpochMilli(value);
  }

  private Instant toInstant(Integer value) {
    return Instant.ofEpochSecond(value);
  }
}
