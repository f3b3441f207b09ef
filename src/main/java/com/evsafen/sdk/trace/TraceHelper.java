/*
 * Gates trace sections: in a product build they are emitted only after setTracingEnabled(true),
 * while other builds always emit them from API 18. Enabling also calls
 * android.os.Trace.setAppTracingAllowed(true) by reflection. A failure there is printed, and the
 * flag stays set.
 */
package com.evsafen.sdk.trace;

import android.os.Build;
import android.os.Trace;

import com.evsafen.GlobalEnv;

import java.lang.reflect.Method;

public class TraceHelper {

    private static boolean tracingAllowed = false;

    public static void setTracingEnabled(boolean allowed) {
        tracingAllowed = allowed;
        if (allowed) {
            try {
                Class android_os_Trace = Class.forName("android.os.Trace");
                Method setAppTracingAllowed = android_os_Trace.getDeclaredMethod("setAppTracingAllowed", boolean.class);
                setAppTracingAllowed.invoke(null, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void beginSection(String sectionName) {
        // Both methods test the same condition, so while the flag is unchanged a begin and end
        // pair is either skipped or emitted together.
        if ((GlobalEnv.isProduct() && !tracingAllowed) || Build.VERSION.SDK_INT < 18) {
            return;
        }
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        if ((GlobalEnv.isProduct() && !tracingAllowed) || Build.VERSION.SDK_INT < 18) {
            return;
        }
        Trace.endSection();
    }

}
