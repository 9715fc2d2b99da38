package com.ixtavik.bjcastsdk.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtavik.cbox.util.Log;

/**
 * JSON through one shared Jackson ObjectMapper.
 */
public class JacksonUtils {
    private static final String TAG = "JacksonUtils";
    /**
     * Built once and never reconfigured, so every thread can share it for reading and writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JacksonUtils() {
    }

    /**
     * @return the parsed value, or null when json is null or empty or is not valid JSON for type
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out the source location Jackson appends, so the log line
            // stays short.
            Log.w(TAG, "fromJson: " + e.getOriginalMessage());
            return null;
        }
    }

    /**
     * @return the JSON text of value, or null when it can't be written
     */
    public static String toJson(Object value) {
        try {
            // A null value is written as the text "null", so this returns null only on failure.
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            Log.w(TAG, "toJson: " + e.getOriginalMessage());
            return null;
        }
    }
}
