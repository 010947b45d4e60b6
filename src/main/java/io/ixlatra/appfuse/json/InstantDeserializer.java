/*
 * Reads a JSON string as an Instant using the formatter passed to the constructor.
 * ObjectMapperBuilder passes its formatter at the moment withInstant is called.
 */
package io.ixlatra.appfuse.json;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class InstantDeserializer extends StdDeserializer<Instant> {
    private final transient DateTimeFormatter formatter;

    public InstantDeserializer(DateTimeFormatter formatter) {
        super(Instant.class);
        this.formatter = formatter;
    }

    @Override
    public Instant deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        String text = jsonParser.getText();

        // Instant.from needs an offset from the text or the formatter's override zone; with
        // neither, it throws for the parsed fields.
        return Instant.from(formatter.parse(text));
    }
}
