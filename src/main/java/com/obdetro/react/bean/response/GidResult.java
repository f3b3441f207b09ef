/*
 * Maps the JSON reply of the device-id request: Jackson fills the public fields directly, ignores
 * getters and setters, and skips unknown keys.
 */
package com.obdetro.react.bean.response;

import com.facebook.proguard.annotations.DoNotStrip;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotStrip
public class GidResult {
    /**
     * Read as the success flag; the caller uses data only when this is true.
     */
    public boolean ret;

    public String errmsg;

    public DeviceIdData data;

    public static class DeviceIdData {

        @JsonProperty("gid")
        public String gid;

        /**
         * Server clock reading, paired with the local round-trip midpoint to seed server time.
         */
        @JsonProperty("server_time")
        public long serverTime;

        @JsonProperty("create_time")
        public long createTime;

        @JsonProperty("update_time")
        public long updateTime;
    }
}
