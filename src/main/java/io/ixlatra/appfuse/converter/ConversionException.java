package io.ixlatra.appfuse.converter;

/**
 * A value could not be converted to the requested type.
 */
public class ConversionException extends RuntimeException {

  public ConversionException(String message) {
    super(message);
  }

  public ConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
