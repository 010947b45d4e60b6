package io.ixlatra.appfuse.audit;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Stores an audit event's data map as JSON text. A null or blank column reads back as an empty
 * map, never null.
 */
@Converter
public class AuditEventDataConverter implements AttributeConverter<Map<String, Object>, String> {

	private static final JsonMapper MAPPER = JsonMapper.builder().build();
	private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() {
	};

	@Override
	public String convertToDatabaseColumn(Map<String, Object> data) {
		return MAPPER.writeValueAsString(data == null ? Map.of() : data);
	}

	@Override
	public Map<String, Object> convertToEntityAttribute(String json) {
		if (json == null || json.isBlank()) {
			return new LinkedHashMap<>();
		}
		return MAPPER.readValue(json, MAP_TYPE);
	}
}
