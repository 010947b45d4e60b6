package io.ixlatra.appfuse.json;

import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;

import tools.jackson.databind.json.JsonMapper;

/**
 * Shared JSON mapper customizer that makes enums serialize as lowercase names and
 * deserialize case-insensitively.
 *
 * @see ObjectMapperBuilder#applyLowercaseEnums(tools.jackson.databind.json.JsonMapper.Builder)
 */
public class LowercaseEnumJsonMapperCustomizer implements JsonMapperBuilderCustomizer {

    /**
     * Uses the shared helper, so Spring Boot's mapper and builder-made mappers write and read
     * enums the same way.
     */
    @Override
    public void customize(JsonMapper.Builder builder) {
        ObjectMapperBuilder.applyLowercaseEnums(builder);
    }
}
