/*
 * Jackson target for the version-check reply. ret and status together decide success in
 * SoUpdateChecker, msg is logged on failure, and data carries the library details handed to
 * onSuccess. Unknown JSON properties are ignored at both levels, so extra server fields do not
 * make parsing fail.
 */
package com.evsafen.soupdate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.annotation.Keep;

import java.io.Serializable;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoUpdateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean ret;
    public int status;
    public String msg;
    public SoInfo data;

    @Keep
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SoInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public int vid;//so库对应的版本号
        public boolean deprecated;
        public String checksum;
        public String updateMessage;
        public String updateUrl;
        public String pid;
        public boolean forceUpdate;
        public boolean updateByNative;//是否通过native更新
        public boolean gray;//是否灰度更新
        public long serverTime;
        public String version; //so的版本号
    }
}
