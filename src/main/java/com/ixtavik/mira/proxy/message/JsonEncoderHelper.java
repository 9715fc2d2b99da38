package com.ixtavik.mira.proxy.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtavik.mira.proxy.MiraLogger;

/**
 * Turns a message object into its JSON text through its getters; returns null when it can't be
 * written.
 */
public class JsonEncoderHelper {
    /**
     * A configured ObjectMapper is thread-safe, so one static instance serves all callers.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String encode(Object msg) {
        try {
            return mapper.writeValueAsString(msg);
        } catch (JsonProcessingException e) {
            MiraLogger.logger.error("encode failed:" + e.getMessage());
            // Callers get null, not an exception, and must check for it before sending.
            return null;
        }
    }
}
