/*
 * Detects OPPO devices by the ro.build.version.opporom property or an exact, case-sensitive
 * Build.BRAND of "oppo". It reports the first run of digits in that property as the version, or
 * null.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OppoRom extends BaseRom {

    {
        romName = "OPPORom";
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(getProp("ro.build.version.opporom"))
            || MobileEnum.OPPO.getName().equals(Build.BRAND);
    }

    @Override
    public String getVersion() {
        String romVersion = null;
        // This local shadows the romName field, so the log tag is unchanged.
        String romName = getProp("ro.build.version.opporom");
        if (!TextUtils.isEmpty(romName)) {
            Pattern oppo_pattern = Pattern.compile("(\\d+)");
            Matcher oppo_matcher = oppo_pattern.matcher(romName);
            if (oppo_matcher.find()) {
                romVersion = oppo_matcher.group(1);
            }
        }
        return romVersion;
    }
}
