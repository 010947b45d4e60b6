/*
 * Lets Jackson turn a JSON string into a java.time.Duration by passing the text of the token to
 * Duration.parse.
 */
package io.ixlatra.appfuse.json;

import java.time.Duration;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads ISO-8601 text such as PT1H30M into a Duration.
 */
public class DurationDeserializer extends StdDeserializer<Duration> {

    public DurationDeserializer() {
        super(Duration.class);
    }

    @Override
    public Duration deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        // Text that is not valid ISO-8601 makes Duration.parse throw DateTimeParseException, which
        // is unchecked and is not a JacksonException.
        return Duration.parse(jsonParser.getText());
    }
}
