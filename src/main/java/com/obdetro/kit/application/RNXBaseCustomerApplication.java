/*
 * Base application for customer builds that records startup behavior events, keeps a
 * resource-package update request rescheduled, and polls for app and patch updates.
 * applicationOnCreate runs the parent setup first. It then adds a PackageUpdateManager observer
 * whose callbacks call sendUpdate with a 5-minute or a 10-second delay, and posts mSendRunnable
 * once right away. A lifecycle callback tracks the latest created or resumed activity. The app and
 * patch checks started on the first activity creation read that activity and retry every 10
 * seconds while it is null.
 */
package com.obdetro.kit.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obdetro.kit.update.UpdatePatchUtil;
import com.obdetro.kit.update.UpdateUtil;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.model.Package;
import com.umeng.a.c_2;
import com.evsafen.sdk.tracker.BehaviorTracker;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.AppLogger;

import java.util.Collection;

public abstract class RNXBaseCustomerApplication extends RNXBaseApplication {

    /**
     * In milliseconds: 10000 ms is 10 seconds.
     */
    private static final int UPDATE_DELAY_URGENT = 10000;
    /**
     * Static and not final, so any code in this class can change the delay used by later observer
     * callbacks.
     */
    private static int DELAY_NORMAL = 300000;               //检查更新频次：5分钟
    private static int DELAY_URGENT = UPDATE_DELAY_URGENT;  //紧急检查更新频次：10s
    /**
     * Created on the first onActivityCreated; the runnable posts itself again through this handler
     * to keep polling.
     */
    private static Handler handler;
    private static Runnable runnable;

    /**
     * isShopApp is a static flag; the shop subclass sets it to true, so the most recently
     * constructed application decides its value.
     */
    public RNXBaseCustomerApplication(Application app, int pid, boolean isDebug, long contractTimeout, long connectTimeout, Intent intent) {
        super(app, pid, isDebug, contractTimeout, connectTimeout, intent);
        BehaviorTracker.isShopApp = false;
    }

    @Override
    protected void applicationOnCreate() {
        // Parent setup runs before tracking. The attach time comes from BaseApplication.sInitTime,
        // and the onCreate time is the current clock value.
        super.applicationOnCreate();
        BehaviorTracker.getInstance(getApplication()).track("AppBehavior", "Application.attachBaseContext: " + BaseApplication.sInitTime);
        BehaviorTracker.getInstance(getApplication()).track("RNXAppInit", "Application.onCreate: " + System.currentTimeMillis());
        // Behavior type "p" is logged at creation; "f" is logged on each activity start and "b"
        // when the UI is hidden.
        BehaviorTracker.getInstance(getApplication()).track("behavior_type", "p");
        restartAppWhenResourceUpdated();
        registerApplicationLifecycle();
    }

    /**
     * 定时检查更新的handler以及runnable定义
     */
    private static Handler patchHandler;
    private static Runnable patchRunnable;

    /**
     * Holds the delay from the last sendUpdate call and starts at 10000 ms; writes happen under
     * mSendUpdateLock.
     */
    public static int sendDelay = 10000;
    public static final Object mSendUpdateLock = new Object();

    /**
     * Replaces any pending send with one at the new delay. For example, sendUpdate(300000)
     * followed a second later by sendUpdate(10000) runs the send 10 s after the second call, not 5
     * minutes after the first.
     */
    public static void sendUpdate(int delay) {
        synchronized (mSendUpdateLock) {
            sendDelay = delay;
            AppLogger.debug("UpdateWizard", "sendUpdate: delay=" + sendDelay);
            // Removing first keeps at most one pending mSendRunnable, so repeated callbacks don't
            // stack requests.
            mSendHandler.removeCallbacks(mSendRunnable);
            mSendHandler.postDelayed(mSendRunnable, sendDelay);
        }
    }


    /**
     * Despite its name, this method restarts nothing: the observer only reschedules the update
     * request according to each result.
     */
    protected void restartAppWhenResourceUpdated() {
        PackageUpdateManager.getInstance().addObserver(new PackageUpdateObserver() {
            @Override
            public void onSendUpdateRequestFailure(String url) {
                // A failed request is retried on the urgent 10-second delay.
                sendUpdate(DELAY_URGENT);
            }

            @Override
            public void onReceiveRequestInfo(Collection<Package> packages, Collection<Package> needDownloadPackages) {
                // With nothing to download, the next check comes in 5 minutes. When downloads are
                // pending, nothing is scheduled here; the later update or failure callbacks
                // schedule the next send.
                if (needDownloadPackages.isEmpty()) {
                    //无更新
                    sendUpdate(DELAY_NORMAL);
                }
            }

            // After a package update the normal 5-minute cycle resumes; the method returns true
            // for every package.
            @Override
            public boolean onPackageUpdateImmediately(Package current, Package update) {
                //有资源更新
                sendUpdate(DELAY_NORMAL);
                return true;
            }

            @Override
            public String getName() {
                return "CustomerRestart";
            }

            @Override
            public void onPackageUpdateFailure(Package p, String result) {
                // A failed package update also falls back to the urgent 10-second delay.
                sendUpdate(DELAY_URGENT);
            }
        });
        // Posted only after addObserver, so the observer is registered before the first request
        // runs; this first send has no delay.
        mSendHandler.post(mSendRunnable);

    }

    private void registerApplicationLifecycle() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // These flags belong to this callback object, so each polling loop is set up at most
            // once per registration.
            boolean haveCheckUpdate = false;
            boolean havePatchCheckUpdate = false;
            // Holds the latest created or resumed activity, and is cleared when that same activity
            // is destroyed.
            Activity currentActivity;

            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                BehaviorTracker.getInstance(AppContextHolder.getContext()).log("onActivityCreated: " + activity.toString());
                currentActivity = activity;
                // Only the first created activity starts the app-update loop; later activities
                // just update currentActivity.
                if (!haveCheckUpdate) {
                    haveCheckUpdate = true;
                    // The runnable uses the current live activity for every retry.
                    handler = new Handler(Looper.getMainLooper());
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // With no live activity the check waits 10 s and tries again instead
                            // of calling checkUpdate.
                            if (currentActivity == null) {
                                handler.postDelayed(runnable, 10000);
                                return;
                            }
                            // The loop continues only when the callback reports needDownload
                            // false. A true result posts nothing more, which ends app-update
                            // polling.
                            UpdateUtil.checkUpdate(currentActivity, getPid(), getVid(), new UpdateUtil.UpdateCallback() {
                                @Override
                                public void onResponseResult(boolean needDownload) {
                                    AppLogger.debug("UpdateApp", "onResponse: " + needDownload);
                                    //无更新或请求失败时10s后重试
                                    if (!needDownload) {
                                        handler.postDelayed(runnable, 10000);
                                    }
                                }
                            });
                        }
                    };
                    // The first check is queued right away and runs after onActivityCreated
                    // returns.
                    handler.post(runnable);
                }

                // Patch polling follows the same once-only pattern, with UpdatePatchUtil in place
                // of UpdateUtil.
                if (!havePatchCheckUpdate) {
                    havePatchCheckUpdate = true;
                    //patch包更新
                    patchHandler = new Handler(Looper.getMainLooper());
                    patchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (currentActivity == null) {
                                handler.postDelayed(patchRunnable, 10000);
                                return;
                            }
                            UpdatePatchUtil.checkPatchUpdate(currentActivity, getPid(), getVid(), new UpdatePatchUtil.PatchCallback() {
                                @Override
                                public void onResponseResult(boolean needDownload) {
                                    AppLogger.debug("UpdatePatchUtil", "onResponse: " + needDownload);
                                    //无更新或请求失败时10s后重试
                                    if (!needDownload) {
                                        handler.postDelayed(patchRunnable, 10000);
                                    }
                                }
                            });
                        }
                    };
                    patchHandler.post(patchRunnable);
                }

            }

            @Override
            public void onActivityStarted(Activity activity) {
                BehaviorTracker.getInstance(AppContextHolder.getContext()).log("onActivityStarted: " + activity.toString());
                BehaviorTracker.getInstance(getApplication()).track("behavior_type", "f");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                BehaviorTracker.getInstance(AppContextHolder.getContext()).log("onActivityResumed: " + activity.toString());
                // Updated on resume so the update checks use the activity now in the foreground.
                currentActivity = activity;
                // c_2.b runs on resume only when an analytics key is set; onActivityPaused calls
                // c_2.a under the same condition.
                if (!TextUtils.isEmpty(getUmengKey())) {
                    c_2.b(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                BehaviorTracker.getInstance(AppContextHolder.getContext()).log("onActivityPaused: " + activity.toString());
                if (!TextUtils.isEmpty(getUmengKey())) {
                    c_2.a(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                BehaviorTracker.getInstance(AppContextHolder.getContext()).log("onActivityStopped: " + activity.toString());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                BehaviorTracker.getInstance(AppContextHolder.getContext()).log("onActivityDestroyed: " + activity.toString());
                // The reference is cleared only when the destroyed activity is the tracked one.
                // Pending checks then retry until another activity is created or resumed.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN is 20, and the background levels are 40, 60 and 80. The
        // running-state levels 5, 10 and 15 do not record "b".
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            BehaviorTracker.getInstance(getApplication()).track("behavior_type", "b");
        }
    }
}
