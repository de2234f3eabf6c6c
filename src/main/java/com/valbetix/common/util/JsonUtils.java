/*
 * Static helpers around one shared Jackson ObjectMapper that turn objects into JSON text and parse
 * text back into maps or typed lists. Every failure is caught and returned as null, so callers
 * must check for null rather than catch exceptions.
 */
package com.valbetix.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * JSON 工具类（Jackson）
 */
public final class JsonUtils {

    /**
     * A configured ObjectMapper can be shared across threads, so one instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            // A value Jackson cannot serialize gives null instead of an exception.
            return null;
        }
    }

    /**
     * Null, blank or unparseable text gives null.
     */
    public static Map<String, Object> fromJsonMap(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null, blank or unparseable text gives null.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        if (json == null || json.isBlank()) return null;
        try {
            // The element type is built at runtime because a Class alone cannot express List<T>;
            // for example, type Long.class reads "[1,2]" as a List of Long.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (Exception e) {
            return null;
        }
    }
}
