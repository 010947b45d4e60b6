/*
 * Converts any Number or numeric string to a Float; null or empty input gives null, and other
 * types throw ConversionException.
 */
package io.ixlatra.appfuse.converter;

public class FloatConverter implements Converter<Float> {

  public FloatConverter() {
    // Empty
  }

  @Override
  public Float convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Float floatNumber) {
      return floatNumber;
    }
    if (value instanceof Number number) {
      return toFloat(number);
    }
    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      }
      return toFloat(string);
    }

    throw new ConversionException(
        "FloatConverter cannot handle type: " + value.getClass().getName());
  }

  private Float toFloat(Number value) {
    // floatValue rounds to the nearest float, so Double 0.1 becomes about 0.100000001 and Integer
    // 16777217 becomes 16777216.
    return value.floatValue();
  }

  private Float toFloat(String value) throws ConversionException {
    try {
      // Surrounding whitespace is trimmed and "NaN" is accepted; a blank string throws and is
      // wrapped.
      return Float.parseFloat(value);
    } catch (NumberFormatException e) {
      throw new ConversionException("Cannot convert String '" + value + "' to Float", e);
    }
  }
}
