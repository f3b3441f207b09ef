/*
 * initPush adds one new PushNotificationHandler to MessageCenter's listeners. nativeBindPush holds
 * the NATIVE_BIND_PUSH property, which defaults to false.
 */
package com.obdetro.react.modules.push;

import android.app.Application;

import com.garronix.push.MessageCenter;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

public class PushRegistrar {
    @AcceptProp(name = "NATIVE_BIND_PUSH", defaultValue = "false")
    public static boolean nativeBindPush;

    @SyncInit
    public static void initPush(Application application) {
        MessageCenter.getInstance().addPushListener(new PushNotificationHandler());
    }
}
