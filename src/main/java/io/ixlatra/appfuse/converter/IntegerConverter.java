/*
 * Converts a value to Integer. Null and the empty string give null, and types other than Number
 * and String throw ConversionException.
 */
package io.ixlatra.appfuse.converter;

public class IntegerConverter implements Converter<Integer> {

  public IntegerConverter() {
    // Empty
  }

  @Override
  public Integer convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Integer integer) {
      return integer;
    }
    // intValue truncates toward zero, so 2.9 becomes 2.
    if (value instanceof Number number) {
      // On a Long, intValue keeps only the low 32 bits, so 4,294,967,297 becomes 1.
      return number.intValue();
    }
    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      }
      return toInteger(string);
    }

    throw new ConversionException(
        "IntegerConverter cannot handle type: " + value.getClass().getName());
  }

  private Integer toInteger(String value) throws ConversionException {
    try {
      // parseInt accepts a leading sign but not surrounding spaces or a decimal point, so " 5" and
      // "5.0" both throw.
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new ConversionException("Cannot convert String '" + value + "' to Integer", e);
    }
  }
}
