/*
 * Counts crashes and foreground deaths of the main process across launches and escalates to
 * recovery. init reads the counters from a marker file, adds one to the death count in the file
 * when this start is in the foreground, resets both counts when the vid has changed, clears app
 * data when a count is 3 and opens RecoveryActivity when a count is above 3, then writes the file
 * back. onCrash, registered as a crash callback, raises the crash count in memory and on disk.
 * startResetTimer clears counts after 20 seconds alive or when the app goes to the background, so
 * only deaths soon after start accumulate. init must run first because it creates the store.
 */
package com.evsafen.sdk.recovery;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.BuildEnvConfig;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.activity.RecoveryActivity;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.errors.UncaughtInitHelper;
import com.evsafen.sdk.utils.AppDataCleaner;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ProcessChecker;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.annotation.AsyncInitRegistry;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RecoveryModelManager {

    public static final String LOG_TAG = "RecoveryModelManager";
    public static final String NON_BG_DEATH_TIMES = "non_bg_death_times";
    public static final String NON_STOP_CRASH_TIMES = "non_stop_crash_times";
    public static final String RECOVERY_CODE = "recovery_code";
    public static final String RECOVERY_VERSION = "recovery_version";
    public static final String LAST_VID = "last_vid";
    public static final String VERSION = "V2";
    public static final String MARKER_FILE_NAME = "recovery_marker";
    public static final int DEFAULT_DEATH_INCREMENT = 3;
    private static final RecoveryModelManager INSTANCE = new RecoveryModelManager();
    private FileKeyValueStore store;
    /**
     * Counters mirrored from the marker file. They are written from init, crash callbacks and
     * main-thread callbacks, so they are volatile for visibility across threads.
     */
    private volatile int nonBgDeathTimes = 0;
    private volatile int nonStopCrashTimes = 0;
    /**
     * Set by onCrash; the 20-second timer uses it to decide whether the crash count survives the
     * reset.
     */
    private volatile boolean crashOccurred = false;
    /**
     * Six-digit code that is stored in the marker file once and reused on later launches.
     */
    private String recoveryCode;

    public static RecoveryModelManager getInstance() {
        return INSTANCE;
    }

    private RecoveryModelManager() {
    }

    /**
     * Compares the in-memory counts, which init leaves at the values read before this start was
     * counted.
     */
    public boolean isInRecoveryModel() {
        return nonBgDeathTimes == 2 || nonStopCrashTimes == 2;
    }

    /**
     * Does nothing outside the main process; AsyncInitRegistry.init still runs when the recovery
     * model is disabled.
     */
    public void init(Context context) {
        if (!ProcessChecker.isMainProcess(context)) {
            return;
        }
        AsyncInitRegistry.init();
        if (!SdkInitHelper.recoveryModelEnabled) {
            return;
        }

        // The cast requires the caller to pass the Application object itself; any other Context
        // throws ClassCastException.
        BuildEnvConfig.init((Application) context);
        UeLogReporter.init(context, GlobalEnv.isProduct());

        UncaughtInitHelper.addCrashCallback(new CrashReport.CrashHandleCallback() {
                    // Synchronized on the callback object, so concurrent crashes are recorded one
                    // at a time before the superclass result is returned.
                    @Override
                    public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                               String errorMessage, String errorStack) {
                        onCrash(errorStack);
                        return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                    }
                });
        // without a process list the start counts as a foreground start
        boolean isForeground = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Application.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            isForeground = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The start counts as foreground only when this pid's importance is exactly
                // IMPORTANCE_FOREGROUND.
                if (appProcess.pid == android.os.Process.myPid()
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeground = true;
                    break;
                }
            }
        }
        File file = new File(context.getFilesDir(), MARKER_FILE_NAME);
        store = new FileKeyValueStore(file);
        Map<String, String> map = store.readAll();
        nonBgDeathTimes = FileKeyValueStore.getInt(map, NON_BG_DEATH_TIMES, 0);
        nonStopCrashTimes = FileKeyValueStore.getInt(map, NON_STOP_CRASH_TIMES, 0);

        String vid = GlobalEnv.getVid();
        // The default equals the current vid, so a first run with no stored vid keeps the counts
        // instead of resetting them. vid must be non-null, or the equals check below throws.
        String lastVid = FileKeyValueStore.getString(map, LAST_VID, vid);

        // generateRecoveryCode runs on every init because it is evaluated as an argument, but its
        // result is used only when no code is stored.
        recoveryCode = FileKeyValueStore.getString(map, RECOVERY_CODE, generateRecoveryCode());
        map.put(RECOVERY_CODE, recoveryCode);

        map.put(LAST_VID, vid);
        if (vid.equals(lastVid)) {
            // Only the file gets the +1; the field keeps the value read. Example: three foreground
            // starts that each die within 20 seconds leave 3 in the file, so the fourth start
            // reads 3 and takes the reset branch below.
            map.put(NON_BG_DEATH_TIMES, Integer.toString(nonBgDeathTimes + (isForeground ? 1 : 0)));
            map.put(NON_STOP_CRASH_TIMES, Integer.toString(nonStopCrashTimes));
        } else {
            map.put(NON_BG_DEATH_TIMES, "0");
            map.put(NON_STOP_CRASH_TIMES, "0");
            nonBgDeathTimes = 0;
            nonStopCrashTimes = 0;
        }
        logState("log_times");
        // The two checks are independent, so both can run in one start, e.g. with a death count of
        // 3 and a crash count of 4.
        if (nonBgDeathTimes == 3 || nonStopCrashTimes == 3) {
            logState("second model");
            reportRecoveryModel("second_recovery");
            ToastUtils.show(Toast.makeText(context, "检测到App连续崩溃，App将重置！", Toast.LENGTH_LONG));
            restartApp(context);
        }
        if (nonBgDeathTimes > 3 || nonStopCrashTimes > 3) {
            logState("third model");
            reportRecoveryModel("third_recovery");
            Intent intent = new Intent(context, RecoveryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
        }
        // Writes the map built above, including this start's increment, after any reset or
        // recovery action.
        store.writeAll(map);
    }

    /**
     * The crash count is raised only here and never in init; the report is sent with a delay of
     * 500.
     */
    public void onCrash(String stackTrace) {
        if (!SdkInitHelper.recoveryModelEnabled) {
            return;
        }
        crashOccurred = true;
        store.put(NON_STOP_CRASH_TIMES, Integer.toString(++nonStopCrashTimes));
        reportEvent(stackTrace, 500);
    }

    /**
     * Rejects draws below 100000 so the result always has six digits; Math.random() is below 1, so
     * the maximum is 999999. Example: 0.0421 gives 42100, which is rejected and drawn again.
     */
    private String generateRecoveryCode() {
        while (true) {
            int code = (int) (Math.random() * 1000000);
            if (code >= 100000) {
                return Integer.toString(code);
            }
        }
    }

    public String getRecoveryCode() {
        return recoveryCode;
    }

    /**
     * Clears external and internal app data through AppDataCleaner; nothing here relaunches the
     * process.
     */
    private void restartApp(Context context) {
        AppDataCleaner.cleanExternalData(context, null);
        AppDataCleaner.cleanInternalData(context);
    }

    /**
     * Each call posts another timer and adds another background callback, and both use store, so
     * call this once and only after init.
     */
    public void startResetTimer() {
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The death count is always reset in memory; the file is updated inside the
                // branches.
                nonBgDeathTimes = 0;
                if (crashOccurred) {
                    // After a crash this process survived, only the death count is cleared, so the
                    // crash count keeps accumulating and a crash-without-death event is reported.
                    store.put(NON_BG_DEATH_TIMES, "0");
                    reportCrash("crash_but_no_die");
                } else {
                    Map<String, String> map = store.readAll();
                    map.put(NON_BG_DEATH_TIMES, "0");
                    map.put(NON_STOP_CRASH_TIMES, "0");
                    store.writeAll(map);
                    nonStopCrashTimes = 0;
                }
                logState("timeout_reset");
            }
        }, 20 * 1000);
        AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
            @Override
            public boolean onBackground() {
                // While the ":recovery" process runs, the death count is left alone.
                if (isRecoveryProcessRunning()) {
                    logState("background, no reset in third recovery");
                    return false;
                }
                logState("background_reset");
                store.put(NON_BG_DEATH_TIMES, "0");
                nonBgDeathTimes = 0;
                return true;
            }

            @Override
            public boolean onForeground() {
                return false;
            }
        }, false);
    }

    private void reportCrash(String event) {
        reportEvent(event, 0);
    }

    /**
     * Adds the recovery code, version and both counts at the top level of the collected info, and
     * passes the event name with LOG_TAG to putNativeInfo.
     */
    private void reportEvent(String event, long delay) {
        JSONObject json = UeLogReporter.collectInfo();
        UeLogReporter.putSafely(json, RECOVERY_CODE, (Object) getRecoveryCode());
        UeLogReporter.putSafely(json, RECOVERY_VERSION, (Object) VERSION);
        UeLogReporter.putSafely(json, NON_BG_DEATH_TIMES, nonBgDeathTimes);
        UeLogReporter.putSafely(json, NON_STOP_CRASH_TIMES, nonStopCrashTimes);
        UeLogReporter.putNativeInfo(json, LOG_TAG, event);
        logState(event);
        UeLogReporter.send(new JSONObject[]{json}, delay);
    }

    /**
     * Unlike reportEvent, the code, version and counts are serialized into one JSON string placed
     * in exception info under "recovery_model".
     */
    private void reportRecoveryModel(String event) {
        JSONObject json = UeLogReporter.collectInfo();
        JSONObject payload = new JSONObject();
        UeLogReporter.putSafely(payload, RECOVERY_CODE, (Object) getRecoveryCode());
        UeLogReporter.putSafely(payload, RECOVERY_VERSION, (Object) VERSION);
        UeLogReporter.putSafely(payload, NON_BG_DEATH_TIMES, nonBgDeathTimes);
        UeLogReporter.putSafely(payload, NON_STOP_CRASH_TIMES, nonStopCrashTimes);
        UeLogReporter.buildExceptionInfo(json, "recovery_model", event, payload.toString());
        UeLogReporter.send(new JSONObject[]{json}, 500);
    }

    /**
     * Locale.CHINA fixes number formatting; %-4d left-aligns each count in four columns, e.g. "2
     * ".
     */
    private void logState(String log) {
        Log.d(LOG_TAG, String.format(Locale.CHINA, "%s: %s %s: %-4d %s: %-4d %s",
                RECOVERY_CODE, getRecoveryCode(), NON_BG_DEATH_TIMES, nonBgDeathTimes, NON_STOP_CRASH_TIMES,
                nonStopCrashTimes, log));
    }

    /**
     * Looks for a running process named exactly "<package>:recovery"; a null process list or
     * package name returns false.
     */
    private boolean isRecoveryProcessRunning() {
        ActivityManager manager = (ActivityManager) ApplicationUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        String packageName = ApplicationUtil.getContext().getPackageName();
        if (packageName == null) {
            return false;
        }
        String recoveryProcessName = packageName + ":recovery";
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.processName != null && processInfo.processName.equals(recoveryProcessName)) {
                return true;
            }
        }
        return false;
    }
}
