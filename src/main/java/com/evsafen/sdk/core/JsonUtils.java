/*
 * Shares one Jackson ObjectMapper, reachable as MAPPER or through getMapper.
 */
package com.evsafen.sdk.core;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
