/*
 * Serialises objects to JSON for log messages using the shared ObjectMapper. A null object gives
 * the text "null". A serialisation failure is logged and yields an empty string instead of
 * throwing.
 */
package com.evsafen.soupdate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ObjectMapperHolder;

public class JsonUtils {
    private static ObjectMapper mapper = ObjectMapperHolder.getMapper();

    public static String toJson(Object object) {
        String result = "";
        try {
            result = object == null ? "null" : mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Logger.error("Jsonutils", "JsonProcessingException", e);
        }
        return result;
    }
}
