// Stand-in for the Umeng analytics SDK's page statistics, under the shrunk name its callers use
// (com.umeng.a.c_2): b(context) when a page resumes, a(context) when it pauses. The plain
// stand-in keeps the page in front and sends nothing.
package com.umeng.a;

import android.content.Context;

public class c_2 {
    private static String sResumedPage;

    public static synchronized void b(Context context) {
        sResumedPage = context.getClass().getName();
    }

    public static synchronized void a(Context context) {
        if (context.getClass().getName().equals(sResumedPage)) {
            sResumedPage = null;
        }
    }
}
