package io.ixlatra.appfuse.converter;

public class LongConverter implements Converter<Long> {

  public LongConverter() {
    // Empty
  }

  @Override
  public Long convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Long longNumber) {
      return longNumber;
    }
    // longValue truncates toward zero, so 2.9 becomes 2, and a Double beyond range clamps to
    // Long.MAX_VALUE.
    if (value instanceof Number number) {
      return toLong(number);
    }
    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      }
      return toLong(string);
    }

    throw new ConversionException(
        "LongConverter cannot handle type: " + value.getClass().getName());
  }

  private Long toLong(Number value) {
    return value.longValue();
  }

  /**
   * Only an optional sign and digits parse. Text such as "2.0" or " 5" fails as
   * ConversionException.
   */
  private Long toLong(String value) throws ConversionException {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new ConversionException("Cannot convert String '" + value + "' to Long", e);
    }
  }
}
