/*
 * Adapts Spring's Converter contract for Integer sources by handing each value to a DateConverter
 * held per converter instance and returning its Date.
 */
package io.ixlatra.appfuse.web.converter;

import io.ixlatra.appfuse.converter.DateConverter;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

public class IntegerToDateConverter implements Converter<Integer,Date> {

    private DateConverter converter = new DateConverter();

    @Override
    public Date convert(@NonNull Integer source) {
        return converter.convert(source);
    }
}
