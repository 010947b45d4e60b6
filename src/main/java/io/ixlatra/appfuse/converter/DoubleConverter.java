/*
 * Converts any Number or numeric string to a Double; null or empty input gives null, and other
 * types throw ConversionException.
 */
package io.ixlatra.appfuse.converter;

public class DoubleConverter implements Converter<Double> {

  public DoubleConverter() {
    // Empty
  }

  @Override
  public Double convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Double doubleNumber) {
      return doubleNumber;
    }
    if (value instanceof Number number) {
      return toDouble(number);
    }
    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      }
      return toDouble(string);
    }

    throw new ConversionException(
        "DoubleConverter cannot handle type: " + value.getClass().getName());
  }

  private Double toDouble(Number value) {
    // Widening from long can round: Long 9007199254740993 becomes 9007199254740992.0.
    return value.doubleValue();
  }

  private Double toDouble(String value) throws ConversionException {
    try {
      // parseDouble trims surrounding whitespace and accepts "NaN" and "Infinity", but a blank
      // string still throws and is wrapped.
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      throw new ConversionException("Cannot convert String '" + value + "' to Double", e);
    }
  }
}
