/*
 * JSON helpers built on one shared ObjectMapper that ignores unknown properties, so DTOs can be
 * read from JSON that carries extra fields.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * JSON工具
 */
public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static boolean isJsonObject(String json) {
		if (json == null) {
			return false;
		}
		try {
			JsonNode node = MAPPER.readTree(json);
			// Arrays and scalars parse but are not objects: "{}" gives true, "[1]" gives false,
			// and malformed text gives false.
			return node != null && node.isObject();
		} catch (JsonProcessingException e) {
			return false;
		}
	}

	public static <T> T getDTO(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			// Wraps the checked parse error so callers need no throws clause; the original error
			// stays attached as the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike getDTO, parse errors propagate as the checked JsonProcessingException.
	 */
	public static Map<String, Object> toMap(String json) throws JsonProcessingException {
		return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
		});
	}
}
