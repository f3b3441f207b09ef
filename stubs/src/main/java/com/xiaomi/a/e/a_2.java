/*
 * Stand-in for a class of the Xiaomi push SDK, named as its caller in the project names it
 * (com.xiaomi.a.a.d_2, the "os" field of a report): a() gives the Android release and build
 * number of this phone.
 */
package com.xiaomi.a.e;

import android.os.Build;

public class a_2 {
    public static String a() {
        return Build.VERSION.RELEASE + "-" + Build.VERSION.INCREMENTAL;
    }
}
