/*
 * Adapts Spring's Converter contract for Long sources by handing each value to a DateConverter
 * held per converter instance and returning its Date.
 */
package io.ixlatra.appfuse.web.converter;

import io.ixlatra.appfuse.converter.DateConverter;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

public class LongToDateConverter implements Converter<Long,Date> {
    private DateConverter converter = new DateConverter();

    @Override
    public Date convert(@NonNull Long source) {
        return converter.convert(source);
    }
}
