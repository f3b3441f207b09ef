/*
 * Stand-in for a class of the Xiaomi push SDK's common utilities, named as its callers in the
 * project name it (com.xiaomi.a.a.d_2): d() gives the phone's MIUI version name, read from the
 * system property ro.miui.ui.version.name; empty on a phone without MIUI.
 */
package com.xiaomi.channel.commonutils.android;

import android.os.SystemProperties;

public class f_2 {
    public static String d() {
        return SystemProperties.get("ro.miui.ui.version.name", "");
    }
}
