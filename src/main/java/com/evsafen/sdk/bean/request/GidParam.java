/*
 * Request body of device properties that Jackson serializes by reading the public fields directly,
 * ignoring getters and setters. Each field goes out under the snake_case key given in its
 * JsonProperty. Null references are left out of the output, but primitive fields such as
 * coreNumber, displayDensity or sdkVersion are always written, as 0 when never set. platform
 * starts as Android, and pid and vid are copied from GlobalEnv each time an instance is built.
 */
package com.evsafen.sdk.bean.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Keep;

import java.util.List;

/**
 * NON_NULL only drops null references, so an unset int or float is still sent as 0 rather than
 * omitted.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@Keep
public class GidParam {

    @JsonProperty("serial")
    public String serial;

    /** bootloader version */
    @JsonProperty("bootloader")
    public String bootloader;

    @JsonProperty("brand")
    public String brand;

    /** CPU 指令集 */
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

    @JsonProperty("build_id")
    public String buildId;

    @JsonProperty("core_number")
    public int coreNumber;

    @JsonProperty("device")
    public String device;

    @JsonProperty("device_id")
    public String deviceId;

    @JsonProperty("device_version")
    public String deviceVersion;

    @JsonProperty("device_model")
    public String deviceModel;

    /**
     * Preset so the key is sent even when the caller fills nothing, though it can still be
     * overwritten.
     */
    @JsonProperty("device_platform")
    public String platform = "Android";

    @JsonProperty("display")
    public String display;

    @JsonProperty("display_density")
    public float displayDensity;

    @JsonProperty("display_height")
    public int displayHeight;

    @JsonProperty("display_width")
    public int displayWidth;

    @JsonProperty("imei")
    public String imei;

    @JsonProperty("gid")
    public String gid;

    @JsonProperty("incremental")
    public String incremental;

    /**
     * Declared as a String, so it is sent as whatever text the caller stores and not as a JSON
     * boolean.
     */
    @JsonProperty("is_root")
    public String isRoot;

    @JsonProperty("manufacturer")
    public String manufacturer;

    @JsonProperty("product")
    public String product;

    @JsonProperty("sdk_version")
    public int sdkVersion;

    @JsonProperty("sensors")
    public List<String> sensors;

    @JsonProperty("serial_number")
    public String serialNumber;

    @JsonProperty("wifi_mac")
    public String wifiMac;

    @JsonProperty("kernel_version")
    public String kernelVersion;

    @JsonProperty("fingerprint")
    public String fingerprint;

    @JsonProperty("hardware")
    public String hardware;

    /**
     * Has no JsonProperty, so with field visibility ANY the JSON key is the field name itself,
     * pid, and likewise vid below.
     */
    public String pid = GlobalEnv.getPid();

    public String vid = GlobalEnv.getVid();

}
