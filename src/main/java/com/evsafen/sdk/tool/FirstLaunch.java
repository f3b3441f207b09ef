/*
 * Returns true only on the first call after the first_init preference was created, writing false
 * back then, and caches the answer in memory so later calls in the process repeat it without
 * reading preferences.
 */
package com.evsafen.sdk.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.utils.ApplicationUtil;

public class FirstLaunch {

    private static final String KEY_FIRST_INIT = "first_init";
    private static final String PREF_NAME = "first_init";
    private static boolean firstInit;
    private static boolean checked;

    public static boolean isFirstInit() {
        if (checked) {
            return firstInit;
        }
        SharedPreferences preference = ApplicationUtil.getContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        firstInit = preference.getBoolean(KEY_FIRST_INIT, true);
        if (firstInit) {
            preference.edit().putBoolean(KEY_FIRST_INIT, false).apply();
        }
        checked = true;
        return firstInit;
    }
}
