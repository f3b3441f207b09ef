/*
 * Resets a running project and arranges for the launcher activity to be shown again the next time
 * the app comes to the foreground. launchSplash needs both a manager and an initer for the
 * project. It then posts HOST_RESET, which ReactHostManager applies from any state so the next
 * create request rebuilds the host. Next it resolves the launcher activity class and registers a
 * foreground callback that finishes a top BaseSplashActivity and starts the launcher in a cleared
 * new task. It returns true only when that callback was registered.
 */
package com.obdetro.react.init;

import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.obdetro.kit.KitConstants;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

public class SplashLauncher {

    public static final String TAG = SplashLauncher.class.getSimpleName();

    public static boolean launchSplash(String projectId) {
        boolean result = false;
        ReactInstanceManager manager = ReactHostManager.getInstance().getManager(projectId);
        if (manager != null) {
            ReactIniter initer = ReactHostManager.getInstance().getIniter(projectId);
            if (initer != null) {
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_HOST_RESET, initer));
                final Class splashClass;
                try {
                    splashClass = Class.forName(AppLifecycleUtils.getLauncherActivityName());
                } catch (ClassNotFoundException e) {
                    Logger.error(TAG, "Cannot find splash activity", e);
                    // A missing launcher class returns false, but the reset event has already been
                    // posted by this point.
                    return result;
                }
                AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {

                    @Override
                    public boolean onBackground() {
                        return false;
                    }

                    @Override
                    public boolean onForeground() {
                        // 回到前台时关闭已有的开始界面，并重新打开
                        if (ActivityStackUtil.getTopActivity() instanceof BaseSplashActivity) {
                            ActivityStackUtil.getTopActivity().finish();
                        }
                        Intent intent = new Intent(ApplicationUtil.getApplication(), splashClass);
                        // CLEAR_TASK together with NEW_TASK empties the existing task, so the
                        // launcher starts as the only activity in it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("intent_ignore_is_task_root", true);
                        ApplicationUtil.getApplication().startActivity(intent);
                        return true;
                    }
                }, true);
                result = true;
            }
        }
        return result;
    }
}
