/*
 * Converts an arbitrary value to T, or throws ConversionException.
 */
package io.ixlatra.appfuse.converter;

@FunctionalInterface
public interface Converter<T> {

  T convert(Object value) throws ConversionException;
}
