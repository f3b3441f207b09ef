// Stand-in for Tencent's X5 web core (QbSdk). No X5 core is present, so initX5Environment reports
// the core init finished and the X5 view as not available (false), and the code keeps the system
// WebView.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    /**
     * This stub calls both callbacks on the calling thread before initX5Environment returns,
     * unlike the X5 SDK, which reports them later once its core has loaded.
     */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
