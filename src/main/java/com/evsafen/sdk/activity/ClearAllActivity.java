/*
 * Has no UI: onCreate wipes the data and restarts the app straight away.
 */
package com.evsafen.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evsafen.sdk.utils.AppDataCleaner;
import com.evsafen.sdk.utils.AppLifecycleUtils;

/**
 * 清除应用的全部内部数据（lib除外）后重启应用。
 */
public class ClearAllActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both steps run in order on the main thread, so cleaning is done before the restart is
        // requested.
        AppDataCleaner.cleanInternalData(this);
        AppLifecycleUtils.restartApp(this);
    }
}
