/*
 * Detects Xiaomi devices by the ro.miui.ui.version.name property or an exact "xiaomi" brand, and
 * reports that property's first digit run as the version.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiaomiRom extends BaseRom {

    {
        romName = "XiaoMiRom";
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))
            || MobileEnum.XIAOMI.getName().equals(Build.BRAND);
    }

    @Override
    public String getVersion() {
        String romVersion = null;
        String romName = getProp("ro.miui.ui.version.name");
        if (!TextUtils.isEmpty(romName)) {
            Pattern xiaomi_pattern = Pattern.compile("(\\d+)");
            Matcher xiaomi_matcher = xiaomi_pattern.matcher(romName);
            // For a value such as "V12" this yields "12"; with no property or no digits the result
            // stays null.
            if (xiaomi_matcher.find()) {
                romVersion = xiaomi_matcher.group(1);
            }
        }
        return romVersion;
    }

}
