/*
 * Holds one shared Jackson ObjectMapper, reachable through the field or through getMapper.
 */
package com.evsafen.sdk.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperHolder {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectMapper getMapper(){
        return MAPPER;
    }

}
