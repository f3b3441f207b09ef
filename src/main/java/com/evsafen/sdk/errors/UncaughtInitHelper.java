/*
 * Sets up crash reporting at application start. init stores the Application and the start time
 * that UncaughtExceptionManager uses for durationOfUse, adds a listener that stamps version fields
 * into every collected crash map, and registers test commands. In any process other than
 * ":crash_service", it configures the CrashReport library and starts UncaughtHandler. It also
 * resends crash files left on disk when running in the main process, and it watches the shared
 * parameter file. The fields marked AcceptProp carry a property name and, for some, a default
 * value.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;
import com.evsafen.sdk.errors.test.CrashTestCommands;
import com.evsafen.sdk.errors.util.CrashFileUtils;
import com.evsafen.sdk.errors.util.FileDescriptorManager;
import com.evsafen.sdk.errors.util.ParamFileObserver;
import com.evsafen.sdk.errors.util.ProcessUtils;
import com.evsafen.sdk.errors.util.StackTraceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UncaughtInitHelper {
    private static final String logTag = "UncaughtInitHelper";
    @AcceptProp(name = "CRASH_ENABLE_NATIVE_CRASH_COLLECTOR", defaultValue = "true")
    public static boolean nativeCrashEnabled;
    @AcceptProp(name = "CRASH_ENABLE_JAVA_CRASH_COLLECTOR", defaultValue = "true")
    public static boolean javaCrashEnabled;
    @AcceptProp(name = "VERSION_NAME")
    public static String versionName;
    @AcceptProp(name = "VERSION_CODE")
    public static String versionCode;
    @AcceptProp(name = "BUILD_NUMBER")
    public static String buildNumber;
    @AcceptProp(name = "BUGLY_APP_ID", defaultValue = "YOUR_BUGLY_APP_ID")
    public static String buglyAppId;

    /**
     * A copy-on-write list lets the crash callbacks iterate while addCrashCallback or
     * removeCrashCallback run, without a ConcurrentModificationException.
     */
    private static List<CrashReport.CrashHandleCallback> crashCallbacks = new CopyOnWriteArrayList<>();

    public static Application application;

    /**
     * Set from elapsedRealtime in init and read by buildCrashInfo; it stays 0 until init runs.
     */
    public static long startTime;

    /**
     * application and startTime are set first, so any crash info built during the rest of setup
     * can already use them. The listener is added before the handlers start, so every collected
     * map gets the version fields.
     */
    @SyncInit
    public static void init(Application application) {
        UncaughtInitHelper.application = application;
        startTime = SystemClock.elapsedRealtime();
        Log.i("OnApplicationCreate", String.format("UncaughtExceptionHandlerInitHelper: CRASH_ENABLE_NATIVE_CRASH_COLLECTOR=%s CRASH_ENABLE_JAVA_CRASH_COLLECTOR=%s", nativeCrashEnabled, javaCrashEnabled));
        UncaughtExceptionManager.addExceptionListener(new UncaughtExceptionManager.CrashInfoListener() {
            @Override
            public void onCrashInfoCollected(Thread t, Throwable e, Map<String, String> info) {
                // The value is the command line of the current process as ProcessUtils reads it,
                // not a value taken from the package manager.
                info.put("applicationId",ProcessUtils.readProcessCmdline(android.os.Process.myPid()));
                info.put("appVersionName", versionName);
                info.put("appVersionCode", versionCode + "");
                info.put("buildNumber", buildNumber);
            }
        });
        CrashTestCommands.registerCrashCommands();
        // the crash service process skips crash collection setup
        if (!ProcessUtils.getCurrentProcessName(application).equals(application.getPackageName() + ":crash_service")) {
            initBugly(application);
            UncaughtHandler.getInstance().init(application, nativeCrashEnabled, javaCrashEnabled);
            sendCachedCrashes(application);
            FileDescriptorManager.getInstance().register();
            startFileObserver(application);
        }
    }

    /**
     * After startWatching, onEvent is called directly with CLOSE_WRITE, so the file as it already
     * stands is handled once without waiting for the next write.
     */
    private static void startFileObserver(final Application application) {
        final String observerFilePath= UncaughtExceptionManager.getSubProgressParamFile(application).getAbsolutePath();
        Log.d("CrashUncaught","observerFilePath:"+ observerFilePath);
       final ParamFileObserver observer = new ParamFileObserver(observerFilePath,application);
       observer.startWatching();
        observer.onEvent(FileObserver.CLOSE_WRITE,"");
    }

    /**
     * Runs only in the main process. Each entry in the crash log directory is passed by absolute
     * path to CrashSendService; an empty or unreadable directory sends nothing.
     */
    private static void sendCachedCrashes(Application application) {
        if (ProcessUtils.isMainProcess(application)) {
            CrashDirChecker.getInstance().start(application);
            File logDir = CrashFileUtils.getLogDir(application);
            if (logDir.isDirectory() && logDir.listFiles() != null && logDir.listFiles().length != 0) {
                File[] files = logDir.listFiles();
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    CrashSendService.sendFileToService(application, path);
                }
            }
        }
    }

    /**
     * Debug mode and the development-device flag are on outside production. Every current
     * environment entry is copied as user data. The listener then maps later gid changes to the
     * user id and later deviceId changes to user data, so an initial gid is stored only as the
     * user data key "gid".
     */
    private static void initBugly(Application application) {
        Log.i("OnApplicationCreate", String.format("BuglyInitHelper: BUGLY_APP_ID=%s", buglyAppId));
        Context context = application.getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
        configureAppVersion(application, strategy);
        configureCrashCallback(application, strategy);
        configureUploadProcess(application, strategy);
        CrashReport.initCrashReport(context, buglyAppId, !GlobalEnv.isProduct(), strategy);
        CrashReport.setIsDevelopmentDevice(context, !GlobalEnv.isProduct());
        for (Map.Entry<String, String> entry : GlobalEnv.getEnvironments().entrySet()) {
            CrashReport.putUserData(context, entry.getKey(), entry.getValue());
        }
        GlobalEnv.addEnvironmentListener(new GlobalEnv.EnvironmentListener() {
            @Override
            public void onEnvironmentChanged(String key, String value) {
                Log.d("CrashUncaught", String.format("key:%s  value:%s", key, value));
                if ("gid".equals(key)) {
                    CrashReport.setUserId(value);
                } else if ("deviceId".equals(key)) {
                    CrashReport.putUserData(application, "deviceId", value);
                }
            }
        });
    }

    private static void configureUploadProcess(Application application, CrashReport.UserStrategy strategy) {
        String name = ProcessUtils.readProcessCmdline(android.os.Process.myPid());
        // Uploads are enabled only where the process command line equals the package name, or
        // where it could not be read and is null.
        strategy.setUploadProcess(name == null || name.equals(application.getPackageName()));
    }

    /**
     * Both callback methods are synchronized on the callback object, so crashes reported from
     * several threads are handled one at a time.
     */
    private static void configureCrashCallback(final Application application, CrashReport.UserStrategy strategy) {
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {

            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String s, String s1, String s2) {
                Map<String, String> result = new HashMap<>();
                try {
                    // The thread and the throwable are null, so crashMsg and crashStack come back
                    // empty. Values from callbacks registered later override keys from this map
                    // and from earlier callbacks.
                    Map<String, String> map = UncaughtExceptionManager.collectCrashInfo(null, null, application);
                    if (map != null) {
                        result.putAll(map);
                    }
                    for (CrashReport.CrashHandleCallback callback : crashCallbacks) {
                        Map<String, String> map1 = callback.onCrashHandleStart(crashType, s, s1, s2);
                        if (map1 != null && map1.size() > 0) {
                            result.putAll(map1);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(logTag, StackTraceUtils.getStackTraceString(e));
                }
                return result;
            }

            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String s, String s1,
                                                                        String s2) {
                // Concatenates non-empty extras in registration order. For example, callbacks
                // returning 3 and 5 bytes give an 8-byte array with the second copied at offset 3.
                // Null is returned when no callback supplies data or when any callback throws.
                byte[] result = null;
                try {
                    List<byte[]> list = new ArrayList<>();
                    int totalLen = 0;
                    for (CrashReport.CrashHandleCallback callback : crashCallbacks) {
                        byte[] bytes = callback.onCrashHandleStart2GetExtraDatas(crashType, s, s1, s2);
                        if (bytes != null && bytes.length > 0) {
                            list.add(bytes);
                            totalLen += bytes.length;
                        }
                    }
                    if (totalLen == 0) {
                        return null;
                    }
                    result = new byte[totalLen];
                    int offset = 0;
                    for (byte[] bytes : list) {
                        System.arraycopy(bytes, 0, result, offset, bytes.length);
                        offset += bytes.length;
                    }
                } catch (Throwable e) {
                    Log.e(logTag, StackTraceUtils.getStackTraceString(e));
                    result = null;
                }
                return result;
            }
        });
    }

    /**
     * Applies only outside production. "-debug" is appended unless the versionName already
     * contains btag, debug or dev, so "2.3.1" becomes "2.3.1-debug" while "2.3.1-dev" is left as
     * is.
     */
    private static void configureAppVersion(Application application, CrashReport.UserStrategy strategy) {
        if (!GlobalEnv.isProduct()) {
            try {
                String version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
                if (!version.matches(".*(btag|debug|dev).*")) {
                    strategy.setAppVersion(version + "-debug");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * The callback takes part from the next crash on; adding the same one twice makes it run
     * twice.
     */
    public static void addCrashCallback(CrashReport.CrashHandleCallback callback) {
        crashCallbacks.add(callback);
    }

    public static void removeCrashCallback(CrashReport.CrashHandleCallback callback) {
        crashCallbacks.remove(callback);
    }
}
