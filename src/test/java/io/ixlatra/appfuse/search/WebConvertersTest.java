/*
 * Checks that the web converters read epoch milliseconds (Long), epoch seconds (Integer) and an
 * ISO-8601 UTC string as the same Date, one day after the epoch. It also checks that a
 * semicolon-separated query becomes an AND filter whose children keep their selectors in order.
 */
package io.ixlatra.appfuse.search;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.web.converter.IntegerToDateConverter;
import io.ixlatra.appfuse.web.converter.LongToDateConverter;
import io.ixlatra.appfuse.web.converter.StringToDateConverter;
import io.ixlatra.appfuse.web.converter.StringToFilterConverter;

import java.util.Date;

import org.junit.jupiter.api.Test;

class WebConvertersTest {

    @Test
    void webConvertersTurnRequestValuesIntoDatesAndFilters() {
        assertThat(new LongToDateConverter().convert(86_400_000L)).isEqualTo(new Date(86_400_000L));
        // 86_400 seconds times 1000 gives the 86_400_000 milliseconds used in the other two cases.
        assertThat(new IntegerToDateConverter().convert(86_400)).isEqualTo(new Date(86_400_000L));
        assertThat(new StringToDateConverter().convert("1970-01-02T00:00:00.000Z")).isEqualTo(new Date(86_400_000L));
        Filter filter = new StringToFilterConverter().convert("name==Ann;age=ge=3");
        assertThat(filter.operator()).isEqualTo(LogicalOperator.AND);
        assertThat(filter.children()).extracting(Filter::selector).containsExactly("name", "age");
    }
}
