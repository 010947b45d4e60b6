/*
 * Parses a JSON string into a ZonedDateTime using the formatter passed to the constructor.
 */
package io.ixlatra.appfuse.json;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class ZonedDateTimeDeserializer extends StdDeserializer<ZonedDateTime> {
    private final DateTimeFormatter formatter;

    public ZonedDateTimeDeserializer(DateTimeFormatter dateTimeFormatter) {
        super(ZonedDateTime.class);
        this.formatter = dateTimeFormatter;
    }

    @Override
    public ZonedDateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        String text = jsonParser.getText();

        // An offset or zone in the text takes priority over the formatter's override zone; text
        // with neither is given that override zone, and parsing throws if the formatter has none
        // either.
        return ZonedDateTime.parse(text, formatter);
    }
}
