/*
 * Wraps android.os.Trace so calls do nothing below API 18, where that class is absent; each
 * beginSection must be paired with endSection on the same thread.
 */
package com.evsafen.sdk.core;

import android.os.Build;
import android.os.Trace;

public class TraceCompat {

    public static void beginSection(String sectionName) {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }
        Trace.endSection();
    }

}
