/*
 * Registers the app with the MiPush client once the storage write permission is held, using the id
 * and key for the current environment. initMiPush creates the alias session kept in pushHandler,
 * which MiPushMessageReceiver reads in every callback, then on a background thread either
 * registers at once or defers. It defers in one of two ways: it waits for the first activity whose
 * class name starts with ReactActivity and then asks for permissions in turn, or it listens for
 * the result of a permission request already made from JS. In each deferred path registerPush runs
 * only after a grant arrives.
 */
package com.evsafen.sdk.push.mipush;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.garronix.push.AliasSession;
import com.garronix.push.MessageCenter;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.PermissionManager;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 初始化小米推送
 */
public class MiPushIniter {

    public static final String TAG = "MiPushIniter";

    /**
     * Production credentials; getAppId and getAppKey return these when GlobalEnv.isProduct() is
     * true and the beta pair otherwise, so outside production appId is ignored even if set.
     */
    @AcceptProp(name = "MIPUSH_APP_ID")
    public static String appId;

    @AcceptProp(name = "MIPUSH_APP_KEY")
    public static String appKey;

    @AcceptProp(name = "MIPUSH_APP_ID_BETA")
    public static String betaAppId;

    @AcceptProp(name = "MIPUSH_APP_KEY_BETA")
    public static String betaAppKey;

    /**
     * Set by initMiPush and read by every MiPushMessageReceiver callback, so initMiPush must run
     * before the push SDK delivers anything.
     */
    public static AliasSession pushHandler;

    public static String getAppId() {
        return GlobalEnv.isProduct() ? appId : betaAppId;
    }

    public static String getAppKey() {
        return GlobalEnv.isProduct() ? appKey : betaAppKey;
    }

    /**
     * 初始化小米推送
     */
    @SyncInit
    public static void initMiPush(final Application application) {

        //create session
        pushHandler = MessageCenter.getInstance().createAliasSession(MiPushMessageReceiver.PUSH_TYPE);

        PerfTrace.postToBackground(new Runnable() {
            @Override
            public void run() {

                Logger.reportError(TAG, "registerMipush appId:" + getAppId());

                // Registration happens at once only when the storage write permission is already
                // held for this process and uid.
                if (PermissionManager.getInstance().checkPermission2(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {

                    MiPushClient.registerPush(application, getAppId(), getAppKey());
                } else {
                    // without a pending JS permission request, wait for the React activity;
                    // otherwise listen for the result of that request
                    if (!SdkInitHelper.jsRequestPermission) {
                        waitForReactActivity(application);
                    } else {
                        // A permission request is already pending from JS, so this listens for its
                        // result instead of asking again.
                        PermissionManager.getInstance().addCallback(new PermissionManager.PermissionCallback() {
                            @Override
                            public boolean onResult(int requestCode, String[] permissions, int[] grantResults) {
                                if (permissions != null) {
                                    for (int i = 0; i < permissions.length; i++) {
                                        // Only the storage write entry decides: once it is found
                                        // the callback returns true whether or not it was granted,
                                        // and registerPush runs just on a grant. Results that
                                        // never name this permission return false.
                                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                                Logger.info(TAG, "result: request mipush permission GRANTED");
                                                MiPushClient
                                                        .registerPush(ApplicationUtil.getApplication(), getAppId(), getAppKey());
                                            }
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        }, TAG);
    }


    /**
     * Waits for an activity whose simple class name starts with ReactActivity and then starts the
     * request chain at step 1, storage write. Below API level 23 nothing happens, and at 23 or
     * above, if both storage write and phone state are already held, only a log line is written.
     */
    public static void waitForReactActivity(final Application application) {
        /**
         * android 6.0 adaptation, wait activityCreate, then request xiaomi permission
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks when either the storage write or the phone state permission is missing. If both
            // are held, only a log line is written.
            if (PermissionManager.getInstance().checkPermission2(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED ||
                    PermissionManager.getInstance().checkPermission2(
                            Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {

                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        // Matching is by name prefix, so a class named ReactActivityHome also
                        // matches; the callback unregisters itself first so later activities do
                        // not start a second request chain.
                        if (activity.getClass().getSimpleName().startsWith("ReactActivity")) {
                            application.unregisterActivityLifecycleCallbacks(this);
                            requestPermission(1);
                        }
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                });
            } else {
                Logger.info(TAG, "mipush has permission android.permission.WRITE_EXTERNAL_STORAGE AND android.permission.READ_PHONE_STATE");
            }
        }
    }

    /**
     * perm selects the step: 1 asks for storage write, 2 for phone state, and any other value ends
     * the chain with an error report. Each denial calls the next step, so two denials trace 1 → 2
     * → 3 and stop.
     */
    private static void requestPermission(final int perm) {
        //maximum 2 times
        final String tmpPermission;
        if (perm == 1) {
            tmpPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (perm == 2) {
            tmpPermission = Manifest.permission.READ_PHONE_STATE;
        } else {
            tmpPermission = null;
        }

        if (tmpPermission == null) {
            Logger.reportError("PERMISSION_ERROR", "REQUEST_MIPUSH_PERMISSION_NOT_GRANT");
            return;
        }

        final String permission = tmpPermission;
        final int request_code = 41393;
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "request mipush permission " + permission);
                PermissionManager.getInstance().request(new String[]{permission}, request_code, new PermissionManager.PermissionCallback() {
                    @Override
                    public boolean onResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Results carrying another request code are left alone and return false;
                        // an empty grantResults counts as a denial.
                        if (requestCode == request_code) {
                            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                                Logger.info(TAG, "result: request mipush permission NOT grant " + permission);
                                //retry
                                requestPermission(perm + 1);
                            } else {
                                Logger.info(TAG, "result: request mipush permission GRANTED");
                                // A grant at either step registers, so storage denied but phone
                                // state granted still calls registerPush.
                                MiPushClient.registerPush(ApplicationUtil.getApplication(), getAppId(), getAppKey());
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
    }
}
