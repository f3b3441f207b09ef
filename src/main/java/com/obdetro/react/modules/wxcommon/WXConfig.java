/*
 * Holds the production and beta WeChat app ids and picks one by environment. At start-up it posts
 * work to the main thread that sets up the shared WeChat API and sends the SDK's log output to
 * Android's log.
 */
package com.obdetro.react.modules.wxcommon;

import android.app.Application;

import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.utils.ILog;
import com.tencent.mm.opensdk.utils.Log;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

public class WXConfig {
    @AcceptProp(name = "WX_WE_CHAT_APP_ID")
    public static String productionAppId;
    @AcceptProp(name = "WX_WE_CHAT_APP_ID_BETA")
    public static String betaAppId;

    public static String getAppId() {
        boolean isBuildTypePro = GlobalEnv.isProduct();
        return isBuildTypePro ? productionAppId : betaAppId;
    }

    @SyncInit
    public static void initWxSdk(Application app) {
        // Setup is posted, not run inline, so it happens later on the main thread after this
        // method returns. The API holder is set up before the logger is installed.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                WXApiHolder.initIfNeed(app);
                // Each SDK log level is forwarded to the matching `android.util.Log` method with
                // the same tag and message.
                Log.setLogImpl(new ILog() {
                    @Override
                    public void v(String s, String s1) {
                        android.util.Log.v(s, s1);
                    }

                    @Override
                    public void d(String s, String s1) {
                        android.util.Log.d(s, s1);
                    }

                    @Override
                    public void i(String s, String s1) {
                        android.util.Log.i(s, s1);
                    }

                    @Override
                    public void w(String s, String s1) {
                        android.util.Log.w(s, s1);
                    }

                    @Override
                    public void e(String s, String s1) {
                        android.util.Log.e(s, s1);
                    }
                });
            }
        });
    }
}
