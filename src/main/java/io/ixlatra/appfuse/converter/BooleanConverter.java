/*
 * Turns Booleans, word-like strings and numbers into a Boolean. Null or empty input gives null,
 * and any Number is true unless it equals zero, so Double.NaN gives true while 0.0 and -0.0 give
 * false. Other types throw ConversionException.
 */
package io.ixlatra.appfuse.converter;

public class BooleanConverter implements Converter<Boolean> {

  public BooleanConverter() {
    // Empty
  }

  @Override
  public Boolean convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Boolean bool) {
      return bool;
    }

    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      } else {
        // Lower-casing lets "TRUE", "Yes" and "ON" match, but surrounding spaces are kept, so "
        // true" is rejected.
        string = string.toLowerCase();
        if ("true".equals(string)
            || "yes".equals(string)
            || "1".equals(string)
            || "on".equals(string)) {
          return Boolean.TRUE;
        } else if ("false".equals(string)
            || "no".equals(string)
            || "0".equals(string)
            || "off".equals(string)) {
          return Boolean.FALSE;
        } else {
          // The message quotes the text as given, before lower-casing.
          throw new ConversionException("Cannot convert String '" + value + "' to Boolean.");
        }
      }
    }

    // Handle any Number type (Integer, Long, Double, etc.)
    if (value instanceof Number num) {
      // By convention, non-zero is true, zero is false.
      return num.doubleValue() != 0;
    }

    // Reached for any other type, such as Character.
    throw new ConversionException(
        "BooleanConverter cannot handle type: " + value.getClass().getName());
  }
}
