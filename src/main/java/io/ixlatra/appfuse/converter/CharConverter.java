/*
 * Converts a value to Character. Null and the empty string give null, a Character passes through,
 * and any type other than Number or String throws ConversionException.
 */
package io.ixlatra.appfuse.converter;

/**
 * Converts to Character: a one-character text gives that character, a number its code point.
 */
public class CharConverter implements Converter<Character> {

  public CharConverter() {
    // Empty
  }

  @Override
  public Character convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof Character character) {
      return character;
    }
    if (value instanceof Number number) {
      // intValue truncates and the char cast keeps the low 16 bits. So 65 gives 'A', 65601 (65536
      // + 65) also gives 'A', and 65.9 gives 'A' too.
      return (char) number.intValue();
    }
    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      }
      if (string.length() != 1) {
        throw new ConversionException("Cannot convert String '" + string + "' to Character");
      }
      return string.charAt(0);
    }

    throw new ConversionException(
        "CharConverter cannot handle type: " + value.getClass().getName());
  }
}
