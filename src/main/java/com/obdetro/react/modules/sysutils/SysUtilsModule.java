/*
 * Gives JavaScript, as the native module RNXSysUtils, access to device and system facilities:
 * device ids and model, window brightness, media volume, screen orientation with system bars,
 * keeping the screen on, APK install, file deletion and system properties. Window and bar changes
 * run on the main thread and need a current Activity, and missing Activities become rejected
 * promises. initialize registers two broadcast receivers that push "systemRouteUpdate" and
 * "systemVolumeUpdate" events to the project returned by ReactHostManager, and
 * onCatalystInstanceDestroy unregisters them. Constants are built in getConstants from package
 * info read in the constructor, GlobalEnv values and display metrics.
 */
package com.obdetro.react.modules.sysutils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.utils.BitmapUtils;
import com.obdetro.react.utils.DimensionUtils;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.utils.RomUtil;
import com.obdetro.react.utils.rom.MobileEnum;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.uelog.ServerTimeHolder;
import com.evsafen.sdk.utils.ApkInstaller;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.DeviceIdUtils;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SysUtilsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SysUtilsModule";

    private Context mContext;

    /**
     * One listener, created on the first full-screen switch and reused after that.
     */
    private LifecycleEventListener restorer;

    private BroadcastReceiver mHeadsetStateReceiver;

    private BroadcastReceiver mVolumeChangedReceiver;

    //app version code

    private int mVersionCode;
    //app version name
    private String mVersionName;

    /**
     * Version data is read once here; if the package lookup fails, versionCode stays 0 and
     * versionName stays null in the constants.
     */
    public SysUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        try {
            PackageInfo packageInfo = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
            if (packageInfo != null) {
                mVersionCode = packageInfo.versionCode;
                mVersionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "RNXSysUtils";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both receivers are registered on the Application and must be undone in
        // onCatalystInstanceDestroy, which checks each field for null so a repeated destroy skips
        // the unregister.
        registerHeadSetStateReceiver();
        registerVolumeChangedReceiver();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (mHeadsetStateReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(mHeadsetStateReceiver);
            mHeadsetStateReceiver = null;
        }
        if (mVolumeChangedReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(mVolumeChangedReceiver);
            mVolumeChangedReceiver = null;
        }
    }

    /* 获取设备码 */
    @ReactMethod
    public void getDeviceId(Callback callback) {
        callback.invoke(DeviceIdUtils.getDeviceId2());
    }

    /* 获取BSSID */
    @ReactMethod
    public void getBSSID(Callback callback) {
        callback.invoke(WifiUtils.getBssid(ApplicationUtil.getContext()));
    }

    /* 播放音效 */
    @Deprecated
    @ReactMethod
    public void playSoundEffect(String effect) {
        // The effect argument is ignored; every call plays the same beep through the shared player
        // and honours its in-call and already-playing checks.
        SoundEffectPlayer.getInstance(mContext).playRingtone();
    }

    /* 获取屏幕亮度（注：需求必须在Activity中执行） */
    @ReactMethod
    public void getScreenBrightness(final Promise promise) {

        // The window attributes belong to the Activity, so the read runs on the UI thread and the
        // promise resolves from there.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // A window brightness of -1 means the window sets no override, so the system
                // setting is reported in its place.
                if (lp.screenBrightness == -1.0f) {
                    getSystemBrightness(promise);
                } else {
                    // The window value is a 0..1 fraction scaled to 0..255 and truncated, so 0.5
                    // resolves as 127.
                    promise.resolve((int) (lp.screenBrightness * 255));
                }

            }
        });

    }

    @ReactMethod
    public void installAPP(String fileName,String dirName, Promise promise) {

        if (TextUtils.isEmpty(fileName)) {
            promise.reject("fileName cannot be null!!!");
            return;
        }

        String dir = FileDirUtils.getDirPath(getReactApplicationContext(), dirName);
        final File file = new File(dir, fileName);
        // A name such as "../x.apk" would canonicalise outside dir; files like that are rejected
        // before the existence check.
        if (!isInsideDir(dir, file)) {
            promise.reject("the file is not in the directory");
            return;
        }
        if (!file.exists()) {
            promise.reject("the file is not exists");
            return;
        }
        // The install is only posted to the UI thread and the promise resolves right away, so
        // "succ" means the checks passed, not that installation started.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity currentActivity = getCurrentActivity();
                ApkInstaller.installApk(currentActivity, file);
            }
        });

        promise.resolve("succ");
    }

    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir, ".").getCanonicalPath();
            // The trailing separator stops a sibling folder sharing the prefix from passing: with
            // base "/d/apk/", the path "/d/apkx/a.apk" fails.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Logger.error(TAG, "resolve file path error", e);
            return false;
        }
    }

    // 自动亮度模式下返回 -1
    private void getSystemBrightness(final Promise promise) {
        ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                promise.resolve(Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS));
            } else {
                promise.resolve(-1);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.error(TAG, "getScreenBrightness error", e);
            promise.reject(e);
        }

    }

    /* 设置屏幕亮度 (注：需求必须在Activity中执行) */
    @ReactMethod
    public void setScreenBrightness(final int level, final Promise promise) {

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                float oldLevel = lp.screenBrightness;
                // level is taken on a 0..255 scale: 128 becomes about 0.502, and values outside
                // that range pass through unclamped.
                float ratio = level / 255F;
                lp.screenBrightness = ratio;
                activity.getWindow().setAttributes(lp);
                // The promise returns the level that was in force before, so JavaScript can put it
                // back; an old value of -1 is reported through the system setting.
                if (oldLevel == -1f) {
                    getSystemBrightness(promise);
                } else {
                    promise.resolve((int) (oldLevel * 255));
                }

            }
        });

    }

    /* 恢复屏幕亮度 (注：需求必须在Activity中执行) */
    @ReactMethod
    public void recoverScreenBrightness(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // -1 clears the window override, so the screen follows the system brightness
                // again.
                lp.screenBrightness = -1;
                activity.getWindow().setAttributes(lp);

                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void killProcess() {
        AppLifecycleUtils.quitApp(ApplicationUtil.getContext());
    }

    @ReactMethod
    public void restartApp() {
        AppLifecycleUtils.restartApp(getReactApplicationContext());
    }

    @ReactMethod
    public void getGId(final Callback callback) {
        GidHelper.getInstance(getReactApplicationContext())
                .requestGid(new GidHelper.GidCallback() {
                    @Override
                    public void onGidReady(String gId) {
                        callback.invoke(gId);
                    }
                });
    }

    @ReactMethod
    public void getServerTime(final Callback callback) {
        // The long is sent as a double because JavaScript numbers are doubles.
        long now = ServerTimeHolder.getServerTime2();
        callback.invoke((double) now);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("pid", GlobalEnv.getPid());
        constants.put("vid", GlobalEnv.getVid());
        constants.put("versionName", mVersionName);
        constants.put("versionCode", mVersionCode);
        constants.put("deviceId", DeviceIdUtils.getDeviceId2());
        constants.put("deviceType", Build.MODEL);
        constants.put("brand", Build.BRAND);
        constants.put("SCHEME", AppInitializer.scheme);
        constants.put("EXTRA", GlobalEnv.getEnvironments());
        // UDID appears only when the environment holds a non-empty value; otherwise the key is
        // missing, not null.
        String UDID = GlobalEnv.getEnvironment("UDID", null);
        if (!TextUtils.isEmpty(UDID)) {
            constants.put("UDID", UDID);
        }
        constants.put("projectId", ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));

        //安全区域
        int resourceId = getReactApplicationContext().getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        int statusBarH = 0;
        if (resourceId > 0) {
            statusBarH = getReactApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        constants.put("windowSafeEdgeInsets", MapBuilder.of("left",
                0, "top", DimensionUtils.pxToDp(statusBarH, getReactApplicationContext()),
                "right", 0, "bottom", 0));

        final MobileEnum romProperty = RomUtil.getCurrentRom();
        // ui_version is null when the ROM cannot be identified.
        constants.put("ui_version", romProperty == null ? null
                : RomUtil.getRomName(romProperty.getName()));

        return constants;
    }

    /**
     * 删除指定文件
     *
     * @param path   文件路径 uri 格式
     */
    @ReactMethod
    public void deleteFile(String path, Promise promise) {
        // The uri is turned into a filesystem path first; a file that does not exist counts as
        // deleted, while a directory or a failed delete rejects.
        String filePath = BitmapUtils.getPathFromUri(mContext, Uri.parse(path));
        File file = new File(filePath);
        boolean deleteSuccess = false;
        if (null == file || !file.exists()) {
            deleteSuccess = true;
        } else {
            if (file.isFile() && file.delete()) {
                deleteSuccess = true;
            }
        }

        if (deleteSuccess) {
            promise.resolve(true);
        } else {
            promise.reject("删除文件失败");
        }
    }

    /**
     * 获取当前媒体音量
     */
    @ReactMethod
    public void getVolume(Promise promise) {
        AudioManager manager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The result is a 0..1 fraction of the music stream, for example 7 of 15 resolves about
        // 0.467.
        float cur = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        promise.resolve((cur * 1.0f) / max);
    }

    /**
     * 设置当前媒体音量
     */
    @ReactMethod
    public void setVolume(double volume) {
        AudioManager manager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The fraction is scaled and truncated: 0.5 with a maximum of 15 sets index 7, and flag 0
        // applies it with no volume UI.
        int value = (int) (max * volume);
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    @ReactMethod
    public void getOrientation(Promise promise) {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            promise.resolve(activity.getRequestedOrientation());
        } else {
            Logger.debug(TAG, "currentactivity is null");
            // Code "1" signals that no Activity is attached.
            promise.reject("1", "app in background");
        }
    }

    @ReactMethod
    public void setOrientation(final int orientation, final Promise promise) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            Logger.debug(TAG, "currentactivity is null");
            promise.reject("1", "app in background");
            return;
        }
        // This value is rejected with code "2" before any other checks.
        if (orientation == -10000) {
            promise.reject("2", String.format("dont support orientation:%s", orientation));
            return;
        }
        // Per ActivityInfo, 1, 9 and -1 are portrait, reverse portrait and unspecified, and they
        // bring the bars back; 0 and 8, landscape and reverse landscape, hide them.
        if (orientation == 1 || orientation == 9 || orientation == -1) {
            // The bar change and the resolve run later on the main thread, while
            // setRequestedOrientation below is called at once on the calling thread.
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showStatusBarNavbarActionBar();
                    promise.resolve(orientation);
                }
            });
        } else if (orientation == 0 || orientation == 8) {
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideStatusBarNavBarActionBar();
                    promise.resolve(orientation);
                }
            });
        } else {
            // Unlisted values are rejected with code "2" and leave the orientation unchanged.
            Logger.debug(TAG, String.format("dont support orientation:%s", orientation));
            promise.reject("2", String.format("dont support orientation:%s", orientation));
            return;
        }
        activity.setRequestedOrientation(orientation);
    }

    private void hideStatusBarNavBarActionBar() {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            // Immersive sticky plus the hide flags keep status and navigation bars hidden, and the
            // layout flags let content draw under their space.
            final int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            activity.getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(uiOptions);
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            registerSystemUIRestorer(uiOptions);
        }
    }

    /**
     * The same listener object is reused but added again on every call; it re-applies the stored
     * flags each time the host resumes.
     */
    private void registerSystemUIRestorer(final int flags) {
        if (restorer == null) {
            restorer = new LifecycleEventListener() {
                @Override
                public void onHostResume() {
                    // Re-hides the bars after the host returns to the foreground, using the flags
                    // captured at registration.
                    getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
                }

                @Override
                public void onHostPause() {

                }

                @Override
                public void onHostDestroy() {

                }

                public void onHostStart() {

                }

                public void onHostStop() {

                }
            };
        }
        getReactApplicationContext().addLifecycleEventListener(restorer);
    }

    private void showStatusBarNavbarActionBar() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            activity.getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(uiOptions);
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            // Removing the restorer stops the bars from being hidden again on the next resume.
            getReactApplicationContext().removeLifecycleEventListener(restorer);
        }
    }

    private void registerHeadSetStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");

        BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A becoming-noisy broadcast, sent when audio is about to leave headphones, is
                // reported as route 1.
                if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                    WritableMap body = Arguments.createMap();
                    body.putInt("route", 1);
                    ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "systemRouteUpdate", body);
                } else if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                    // HEADSET_PLUG sends state 0 for unplugged and 1 for plugged, giving route 1
                    // or 2; any other state still sends an event with an empty body.
                    int state = intent.getIntExtra("state", -1);
                    WritableMap body = Arguments.createMap();
                    if (state == 0) {
                        body.putInt("route", 1);
                    } else if (state == 1) {
                        body.putInt("route", 2);
                    }
                    ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "systemRouteUpdate", body);
                }
            }
        };
        ApplicationUtil.getApplication().registerReceiver(headsetReceiver, intentFilter);
        mHeadsetStateReceiver = headsetReceiver;
    }

    private void registerVolumeChangedReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only music-stream changes are forwarded; -1 marks a missing extra.
                int volumeType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                int volumeValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                if (volumeType == AudioManager.STREAM_MUSIC) {
                    AudioManager manager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
                    int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    WritableMap body = Arguments.createMap();
                    // The new index is sent as a fraction of the maximum, so 10 of 15 sends about
                    // 0.667.
                    body.putDouble("volume", (volumeValue * 1.0f) / maxVolume);
                    ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "systemVolumeUpdate", body);
                }
            }
        };
        ApplicationUtil.getApplication().registerReceiver(headsetReceiver, intentFilter);
        mVolumeChangedReceiver = headsetReceiver;
    }

    /**
     * 设置屏幕保持常亮
     *
     * @param isDisabled 是否保持常亮
     */
    @ReactMethod
    public void setIdleTimerDisabled(boolean isDisabled, Promise promise) {
        // true acquires the shared screen-bright wake lock and false releases it; the promise
        // resolves "succ" either way.
        if (isDisabled) {
            ScreenWakeLock.getInstance().acquireScreenOn(mContext);
        } else {
            ScreenWakeLock.getInstance().releaseScreenOn();
        }
        promise.resolve("succ");
    }

    /**
     * 是否保持屏幕常亮
     */
    @ReactMethod
    public void isIdleTimerDisabled(Promise promise) {
        // Reports the wake lock helper's own flag, which only acquire and a successful release
        // change.
        promise.resolve(ScreenWakeLock.getInstance().isScreenOnHeld());
    }

    /* 获取设备sn */
    @ReactMethod
    public void getDeviceSN(Promise promise) {
        promise.resolve(Build.SERIAL);
    }

    /* 获取设备型号 */
    @ReactMethod
    public void getDeviceModel(Promise promise) {
        promise.resolve(Build.MODEL);
    }

    /* 获取mac地址 */
    @ReactMethod
    public void getMacAddress(Promise promise) {
        promise.resolve(DeviceIdUtils.getMacAddress2());
    }

    /* 获取自定义属性 */
    @ReactMethod
    public void getProp(final String key, final String defaultValue, final Promise promise) {
        // The property read runs on a new thread and resolves the promise from there, so the
        // bridge call returns before the lookup finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                promise.resolve(Arguments.fromMap(RomUtil.createPropMap(key, defaultValue)));
            }
        }).start();
    }

    /* 获取系统自定义属性 */
    @ReactMethod
    public void getAllProp(final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All properties are turned into a bridge map, on a new thread as in getProp.
                promise.resolve(Arguments.fromMap(RomUtil.readAllProps()));
            }
        }).start();
    }
}
