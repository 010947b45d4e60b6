package io.ixlatra.appfuse.web.converter;

import io.ixlatra.appfuse.converter.DateConverter;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

/**
 * This converts a String into a Date by delegating to DateConverter.
 *
 * @see DateConverter
 */

public class StringToDateConverter implements  Converter<String, Date> {

    /**
     * Each converter instance keeps its own DateConverter, and every call goes through it.
     */
    private DateConverter converter = new DateConverter();

    @Override
    public Date convert(@NonNull String source) {
        return converter.convert(source);
    }
}
