/*
 * Parsed reply to a device id request: Jackson reads the public ret, errmsg and data fields
 * directly and ignores unknown keys. data carries the gid and the server, create and update times.
 */
package com.evsafen.sdk.bean.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evsafen.sdk.annotation.Keep;

/**
 * 设备唯一标志解析结果实体类
 */
@Keep
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GidResult {

	public boolean ret;
	public String errmsg;
	public DeviceIdData data;

    @Keep
    public static class DeviceIdData {
        /**
         * The times are plain longs, so a key missing from the reply leaves them at 0.
         */
        @JsonProperty("server_time")
        public long serverTime;
        @JsonProperty("gid")
        public String gid;
        @JsonProperty("create_time")
        public long createTime;
        @JsonProperty("update_time")
        public long updateTime;
    }

}
