/*
 * Base application for shop builds that marks the tracker as a shop app, then sets up SDKs, a
 * debug entry, audio levels and update polling. onCreate turns on network text logging and
 * initializes the SDK. applicationOnCreate starts error collection and sets the audio levels. It
 * starts a 2-minute loop that requests resource updates and checks for a new APK, and hands any
 * downloaded APK path to hookUpdate to open the system installer. It also adds an observer for
 * main-project package updates and keeps the screen on for every started activity.
 */
package com.obdetro.kit.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.WindowManager;

import com.obdetro.debugbutton.DebugButton;
import com.obdetro.kit.update.UpdateUtil;
import com.obdetro.react.devsupport.DeviceInfoActivity;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.obdetro.reswizard.core.model.Package;
import com.umeng.a.c_2;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.init.SdkInitializer;
import com.evsafen.sdk.errors.ErrorCollector;
import com.evsafen.sdk.report.EventReporter;
import com.evsafen.sdk.tracker.BehaviorTracker;
import com.evsafen.sdk.utils.AppLogger;
import com.evsafen.sdk.utils.ForegroundChecker;
import com.evsafen.sdk.utils.RootUtils;

import java.io.File;
import java.util.TimerTask;

import okhttp3.log.NetworkLog;

public abstract class RNXBaseShopApplication extends RNXBaseApplication {

    public RNXBaseShopApplication(Application app, int pid, boolean isDebug, long contractTimeout, long connectTimeout, Intent intent) {
        super(app, pid, isDebug, contractTimeout, connectTimeout, intent);
        BehaviorTracker.isShopApp = true;
    }

    @Override
    public void onCreate() {
        // Parent onCreate first; the log switch and SDK init come after it.
        super.onCreate();
        //text log开关
        NetworkLog.LOG = true;
        SdkInitializer.init(getApplication().getApplicationContext());
    }

    @Override
    public void applicationOnCreate() {
        super.applicationOnCreate();
        // Appending "" turns a null device id into the text "null" for the log call.
        AppLogger.error("DeviceId", com.evsafen.sdk.utils.DeviceUtils.getDeviceId() + "");
        ErrorCollector.getInstance().start();
        initDebugButton();
        adjustAudio();
        updateApp();
        restartAppWhenResourceUpdated();
        registerApplicationLifecycle();
        // The network manager is initialized last, after polling and observers are already
        // registered.
        com.evsafen.sdk.network.NetworkManager.getInstance().init(getApplication().getApplicationContext());
    }

    protected void initDebugButton() {
        // The debug button is set up, with an info entry and a trigger count of 5, only when
        // GlobalEnv.isProduct() is true.
        if (GlobalEnv.isProduct()) {
            DebugButton.getInstance().init(getApplication());
            DebugButton.getInstance().addItem("App调试信息", DeviceInfoActivity.class);
            DebugButton.getInstance().setTriggerCount(5);
        }
    }

    private void updateApp() {
        // The next run is scheduled before any work, giving a fixed 2*60*1000 = 120000 ms interval
        // whatever the callbacks do. Each call adds one pending post, so a second caller would
        // start a parallel chain.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //轮询接口
                updateApp();
            }
        }, 2 * 60 * 1000);
        PackageUpdateManager.getInstance().requestUpdate();
        UpdateUtil.checkApkUpdate(GlobalEnv.getPid(), GlobalEnv.getVid(), new com.obdetro.react.utils.Callback<String>() {
            @Override
            public void run(String downloadPath) {
                // A null path means no APK is ready, so the installer opens only for a real
                // download.
                if (downloadPath != null) {
                    hookUpdate(downloadPath);
                }
            }
        });
    }

    /**
     * Set during construction, so it exists before applicationOnCreate calls updateApp; it posts
     * to the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private void checkRoot() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLogger.debug("RNXInit", "run: " + e.toString());
                }
                EventReporter.report("TestRoot", "主应用isRoot:" + RootUtils.isRooted() + ",packageName:" + getApplication().getPackageName());
            }
        }.start();
    }


    private TimerTask timerTask;

    /**
     * RN资源包升级之后重启应用
     */
    protected void restartAppWhenResourceUpdated() {
        PackageUpdateManager.getInstance().addObserver(new com.obdetro.reswizard.core.PackageUpdateObserver() {
            @Override
            public boolean onPackageUpdateImmediately(Package current, Package update) {
                // Only the main project's package counts. For example, a main project named "shop"
                // matches packageId "shop_android"; true is returned for every package.
                if (current.packageId.equals(getMainProjectName() + "_android")) {
                    ForegroundChecker.check(getApplication());
                }
                return true;
            }

            @Override
            public String getName() {
                return "RestartAppObserver";
            }
        });
    }

    public void hookUpdate(String downloadPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the system installer for the downloaded APK; NEW_TASK is required because this
        // starts from the application context. From Android 7 the file goes through the app's
        // FileProvider, as a file URI can no longer be passed to another app.
        Uri apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(getApplication(), getApplication().getPackageName() + ".provider", new File(downloadPath))
                : Uri.fromFile(new File(downloadPath));
        // The APK MIME type routes the intent to the package installer.
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Without the read-grant flag the installer could not open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getApplication().startActivity(intent);
    }

    private void adjustAudio() {
        // The ringer is set to normal in every build. Product builds set music and ring to their
        // maximum volume; other builds use 20%. For example, a maximum of 15 gives (int) 3.0 = 3,
        // and a maximum of 7 gives (int) 1.4 = 1.
        AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        if (GlobalEnv.isProduct()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) (0.2 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING,
                    (int) (0.2 * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    private void registerApplicationLifecycle() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The keep-screen-on flag is added on each activity start and is never cleared
                // here.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // c_2.b on resume and c_2.a on pause run only when getUmengKey() is not empty.
                if (!TextUtils.isEmpty(getUmengKey())) {
                    c_2.b(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (!TextUtils.isEmpty(getUmengKey())) {
                    c_2.a(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

}
