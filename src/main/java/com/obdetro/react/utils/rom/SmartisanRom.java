/*
 * Detects Smartisan devices only by ro.smartisan.version and returns that property unparsed as the
 * version.
 */
package com.obdetro.react.utils.rom;

import android.text.TextUtils;

public class SmartisanRom extends BaseRom {

    public boolean isAvailable() {
        return !TextUtils.isEmpty(getProp("ro.smartisan.version"));
    }

    public String getVersion() {
        return getProp("ro.smartisan.version");
    }

}
