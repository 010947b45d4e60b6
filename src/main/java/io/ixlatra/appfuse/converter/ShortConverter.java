package io.ixlatra.appfuse.converter;

public class ShortConverter implements Converter<Short> {

  public ShortConverter() {
    // Empty
  }

  @Override
  public Short convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    // Any Number narrows to its low 16 bits, so 70000 becomes 4464 and 2.7 becomes 2.
    if (value instanceof Number) {
      return ((Number) value).shortValue();
    }

    if (value instanceof String) {
      if (((String) value).isEmpty()) {
        return null;
      } else {
        try {
          String str = (String) value;
          // Text with a dot goes through double and truncates toward zero. Otherwise parseShort
          // rejects anything outside -32768..32767.
          if (str.contains(".")) {
            return (short) Double.parseDouble(str);
          } else {
            return Short.parseShort(str);
          }
        } catch (NumberFormatException e) {
          throw new ConversionException("Cannot convert String '" + value + "' to Short", e);
        }
      }
    }

    throw new ConversionException(
        "ShortConverter cannot handle type: " + value.getClass().getName());
  }
}
