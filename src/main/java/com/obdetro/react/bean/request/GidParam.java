/*
 * Describes a device as a JSON request body, which Jackson serializes from the public fields under
 * the snake_case names each JsonProperty gives. Getters and setters are ignored and fields of any
 * visibility are detected, so the fields alone decide the output. Null strings and lists are left
 * out, while int fields cannot be null and are always written, as 0 when unset. DoNotStrip keeps
 * the class through ProGuard shrinking, so its fields remain for reflection.
 */
package com.obdetro.react.bean.request;

import com.facebook.proguard.annotations.DoNotStrip;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotStrip
public class GidParam {

    /**
     * Lists are written as JSON arrays: a null list is omitted, while an empty one is written as
     * [].
     */
    @JsonProperty("abi")
    public List<String> abi;
    @JsonProperty("android_id")
    public String androidId;
    @JsonProperty("base_os")
    public String baseOS;
    @JsonProperty("bluetooth_mac")
    public String bluetoothMac;
    @JsonProperty("board")
    public String board;
    @JsonProperty("bootloader")
    public String bootloader;
    @JsonProperty("brand")
    public String brand;
    @JsonProperty("build_id")
    public String buildId;
    @JsonProperty("core_number")
    public int coreNumber;
    @JsonProperty("device")
    public String device;
    @JsonProperty("device_model")
    public String deviceModel;
    @JsonProperty("device_version")
    public String deviceVersion;
    @JsonProperty("display")
    public String display;
    @JsonProperty("display_height")
    public int displayHeight;
    @JsonProperty("display_width")
    public int displayWidth;
    @JsonProperty("fingerprint")
    public String fingerprint;
    @JsonProperty("gid")
    public String gid;
    @JsonProperty("hardware")
    public String hardware;
    @JsonProperty("imei")
    public String imei;
    @JsonProperty("incremental")
    public String incremental;
    @JsonProperty("kernel_version")
    public String kernelVersion;
    @JsonProperty("manufacturer")
    public String manufacturer;
    @JsonProperty("product")
    public String product;
    @JsonProperty("sdk_version")
    public int sdkVersion;
    @JsonProperty("sensors")
    public List<String> sensors;
    @JsonProperty("serial")
    public String serial;
    @JsonProperty("serial_number")
    public String serialNumber;
    @JsonProperty("wifi_mac")
    public String wifiMac;

    /**
     * device_platform defaults to "Android", so it is sent unless a caller assigns null.
     */
    @JsonProperty("device_platform")
    public String platform = "Android";
}
