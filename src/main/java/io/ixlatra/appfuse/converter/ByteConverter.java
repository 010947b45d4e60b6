/*
 * Narrows numbers and numeric strings to a Byte; null or empty input gives null.
 */
package io.ixlatra.appfuse.converter;

public class ByteConverter implements Converter<Byte> {

  public ByteConverter() {
    // Empty
  }

  @Override
  public Byte convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Number) {
      // byteValue keeps only the low eight bits, so Integer 300 becomes 44.
      return ((Number) value).byteValue();
    }

    if (value instanceof String) {
      if (((String) value).isEmpty()) {
        return null;
      } else {
        try {
          String str = (String) value;
          // Dotted text is parsed as a double and cast, so "300.0" gives 44 and "2.9" gives 2;
          // other text must lie in -128 to 127, so "300" throws.
          if (str.contains(".")) {
            return (byte) Double.parseDouble(str);
          } else {
            return Byte.parseByte(str);
          }
        } catch (NumberFormatException e) {
          throw new ConversionException("Cannot convert String '" + value + "' to Byte", e);
        }
      }
    }

    throw new ConversionException(
        "ByteConverter cannot handle type: " + value.getClass().getName());
  }
}
