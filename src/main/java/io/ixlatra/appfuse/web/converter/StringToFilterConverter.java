/*
 * Lets Spring bind a query-parameter string to a Filter by passing it to a FilterParser created
 * once per converter instance and returning whatever the parser produces.
 */
package io.ixlatra.appfuse.web.converter;

import io.ixlatra.appfuse.search.Filter;
import io.ixlatra.appfuse.search.FilterParser;

import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

/**
 * Converts the search filter query parameter into a Filter object.
 */
public class StringToFilterConverter implements Converter<String, Filter> {

    private final FilterParser filterParser = new FilterParser();

    @Override
    public Filter convert(@NonNull String source) {
        return filterParser.parse(source);
    }

}
