/*
 * Decodes standard Base64 text, optionally in a data URI, into bytes; null or empty gives null,
 * and non-strings throw.
 */
package io.ixlatra.appfuse.converter;

import java.util.Base64;

public class BytesConverter implements Converter<byte[]> {

  public BytesConverter() {
    // Empty
  }

  @Override
  public byte[] convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      } else {

        String data = string;
        // The prefix check is case-sensitive; all text up to the first comma, media type included,
        // is dropped.
        if (data.startsWith("data:")) {
          int commaIndex = data.indexOf(',');
          if (commaIndex == -1) {
            // A data URI with no comma yields an empty array, not an error.
            return new byte[0];
          }
          data = data.substring(commaIndex + 1);
        }

        try {
          return Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
          throw new ConversionException("Failed to decode Base64 string", e);
        }
      }
    }

    throw new ConversionException("BytesConverter can only convert from String.");
  }
}
