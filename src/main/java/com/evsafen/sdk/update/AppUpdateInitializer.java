/*
 * Copies the injected ORIGIN_UPDATE_SHOP_UPDATE flag, which defaults to false, into
 * UpdateUtil.useDeviceUrl when init runs with the Application.
 */
package com.evsafen.sdk.update;

import android.app.Application;

import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

public class AppUpdateInitializer {
    @AcceptProp(name = "ORIGIN_UPDATE_SHOP_UPDATE", defaultValue = "false")
    public static boolean s_update_shop_enable;

    @SyncInit
    public static void init(Application application) {
        UpdateUtil.useDeviceUrl = s_update_shop_enable;
    }
}
