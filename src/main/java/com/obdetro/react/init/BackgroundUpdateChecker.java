/*
 * Restarts the app process so that a replaced main package takes effect, and only does so while
 * the app stays in the background. Going to the background posts two checks on the main handler:
 * one after 5 s that acts only when the activity stack is empty, and one after 2 min that acts
 * either way. Coming back to the foreground removes both pending checks, so a check fires only
 * after an unbroken background stay. Each check kills the process when ResWizard reports an
 * updated package for the main project.
 */
package com.obdetro.react.init;

import android.os.Process;

import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;

public class BackgroundUpdateChecker {
    private static final String TAG = BackgroundUpdateChecker.class.getSimpleName();
    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    public static final int CHECK_DELAY_MS = 2 * 60 * 1000;
    public static final int FIRST_CHECK_DELAY_MS = 5 * 1000;

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            restartIfPackageReplaced();
        }
    };

    private Runnable idleCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // With no activity left on the stack, nothing is visible to lose, so this check can
            // restart early.
            if (ActivityStackUtil.getStackSnapshot().isEmpty()) {
                restartIfPackageReplaced();
            }
        }
    };

    public BackgroundUpdateChecker() {
        AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
            @Override
            public boolean onBackground() {
                MainThreadHandler.getMainHandler().postDelayed(checkRunnable, CHECK_DELAY_MS);
                MainThreadHandler.getMainHandler().postDelayed(idleCheckRunnable, FIRST_CHECK_DELAY_MS);
                Logger.info(TAG, "App background. Check qp update in 5s and 2min");
                return false;
            }

            @Override
            public boolean onForeground() {
                MainThreadHandler.getMainHandler().removeCallbacks(checkRunnable);
                MainThreadHandler.getMainHandler().removeCallbacks(idleCheckRunnable);
                Logger.info(TAG, "App foreground. remove all callback");
                return false;
            }
        }, true);
    }

    private void restartIfPackageReplaced() {

        // The package id is the main project id plus "_android", e.g. project "home" is checked as
        // "home_android".
        String bizId = AppInitializer.mainProjectId + "_android";
        if (ResWizard.getInstance().getUpdatedPackage(bizId) != null) {
            Logger.debug(TAG, "replace package " + bizId);
            Process.killProcess(Process.myPid());
        }
    }
}
