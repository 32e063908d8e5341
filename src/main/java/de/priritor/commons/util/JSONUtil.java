package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtil {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private JSONUtil() {
    }

    /**
     * The object as JSON, for log output. Never throws: if the object can't be written, the error message is returned.
     */
    public static String asJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return "JSON serialization failed: " + e.getMessage();
        }
    }
}
