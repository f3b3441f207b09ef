/*
 * Detects Huawei devices when the ro.build.version.emui property is non-empty or "huawei" contains
 * Build.BRAND, and reports the EMUI major version.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuaweiRom extends BaseRom {

    {
        romName = "HuaWeiRom";
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"))
            || MobileEnum.HUAWEI.getName().contains(Build.BRAND);
    }

    @Override
    public String getVersion() {
        String romVersion = null;
        String emuiName = getProp("ro.build.version.emui");
        if (!TextUtils.isEmpty(emuiName)) {
            Pattern emui_pattern = Pattern.compile("(\\d+)");
            Matcher emui_matcher = emui_pattern.matcher(emuiName);
            // Only the first digit run is kept, so a value like "EmotionUI_9.1.0" yields "9"; an
            // empty property or one without digits gives null.
            if (emui_matcher.find()) {
                romVersion = emui_matcher.group(1);
            }
        }
        return romVersion;
    }
}
