/*
 * Detects vivo devices by the ro.vivo.os.version property or an exact "vivo" brand, and returns
 * that property unparsed, possibly null.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

public class VivoRom extends BaseRom {

    {
        romName = "VIVORom";
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(getProp("ro.vivo.os.version"))
            || MobileEnum.VIVO.getName().equals(Build.BRAND);
    }

    @Override
    public String getVersion() {
        return getProp("ro.vivo.os.version");
    }
}
