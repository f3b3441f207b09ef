/*
 * Measures how long Android app startup, splash display, React Native loading per project and
 * first JS screen take, samples memory on a timer, and reports scheme-open success rates. Each
 * phase starts a TimingRecord in a TimingTracker and, for some phases, a WarningTimer keyed by
 * event name and project id. A timer's baseline is the median of up to five past foreground
 * durations kept in SharedPreferences, and a firing timer reports an exception or counter plus the
 * collected event table. Ending a phase cancels its timer, measures background time in between,
 * saves the duration to history only if the app stayed in the foreground, and reports an average
 * or an ignore event. Each end method passes the same event name to stop that its start method
 * passed to start.
 */
package com.obdetro.react.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.MapBuilder;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.init.TimingTracker.TimingRecord;
import com.obdetro.react.modules.rnxbridgemodule.BridgeManager;
import com.obdetro.react.modules.rnxbridgemodule.BridgeManager.ResponseCallback;
import com.obdetro.react.v8executor.ExecutorSettings;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.certificate.ConfigCenter;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.errors.UncaughtExceptionManager;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For monitor application init time
 */


public class InitTimeMonitor {
    private static final String LOG_TAG = "RNXMonitor";

    /**
     * Added to every payload and used as a prefix of debug log output, so reports can be filtered
     * by monitor format.
     */
    private static final String MONITOR_VERSION = "V10";
    /**
     * Generated once when the class loads, so every payload from one process run carries the same
     * id and can be grouped.
     */
    private static final String MONITOR_ID = UUID.randomUUID().toString();

    /**
     * This record starts at BaseApplication.sInitBootTime in beginCreate and is stopped in
     * splashDetached, so it spans from boot to splash detach.
     */
    private static final String TOTAL_TIME_EVENT = "appmonitor_total_time";


    /**
     * Keeps the same values as the array below; used when neither preferences nor the config
     * center supply grads.
     */
    private static final String DEFAULT_GRADS = "1.25,1.5,2,4,8";
    /**
     * Multipliers of a timer's baseline, indexed by warning level. Replaced in beginCreate from
     * preferences and again whenever the config center changes.
     */
    private static double[] warningGrads = {1.25, 1.5, 2, 4, 8};

    /**
     * Used both as a SharedPreferences key and as a config center key, so a config value is
     * persisted and read back on the next launch.
     */
    private static final String WARNING_GRADS_KEY = "warning_grads";
    private static final String WARNING_LEVEL_KEY = "warning_level";

    /**
     * When the shared completed list grows past this, dumpEvents cuts it down to its newest 20
     * records.
     */
    private static final int MAX_EVENT_COUNT = 150;
    /**
     * Upper bound on the comma-separated durations kept per history key by saveHistory.
     */
    private static final int MAX_HISTORY_COUNT = 5;

    // warning level fallback, 0 -> 1.25, 1 -> 1.5, 2 -> 2.0...
    private static int warningLevel = 1;

    /**
     * Shared tracker for app-level events; per-project trackers copy their finished records here
     * through addPrefixedEvent so that dumpEvents shows them in one table.
     */
    private static final TimingTracker recorder = new TimingTracker();
    /**
     * Opened during class initialization, so ApplicationUtil must already have a context before
     * any member of this class is touched. Holds history strings under joinKey(name, projectId)
     * and the saved grads and level.
     */
    private static SharedPreferences prefs = ApplicationUtil.getContext().getSharedPreferences("AppInitTime", Context.MODE_PRIVATE);

    /**
     * Monotonic milliseconds since boot, counting deep sleep; timer start and stop times use it,
     * so wall-clock changes do not affect durations.
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Lazily creates one tracker per id. Every map passed here is a ConcurrentHashMap, so a null
     * id throws NullPointerException.
     */
    private static TimingTracker getOrCreate(Map<String, TimingTracker> map, String id) {
        TimingTracker recorder = map.get(id);
        if (recorder == null) {
            recorder = new TimingTracker();
            map.put(id, recorder);
        }
        return recorder;
    }

    /**
     * Splits on commas and keeps order, so index i becomes warning level i: "1.25,1.5,2" gives
     * {1.25, 1.5, 2.0}. Any piece that is not a number, including an empty piece from ",,", makes
     * Double.valueOf throw NumberFormatException.
     */
    private static double[] parseGrads(String s) {
        String[] parts = s.split(",");
        double[] grads = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            grads[i] = Double.valueOf(parts[i]);
        }
        return grads;
    }

    /**
     * Keyed by joinKey(name, projectId). Starting a timer again under the same key replaces the
     * map entry, and only the timer held in the map can later be stopped.
     */
    private static Map<String, WarningTimer> warningTimers = new ConcurrentHashMap<>();

    /**
     * The baseline is the stored median for this key, or defaultTime when there is no history. The
     * callback gets a level index into grads and the background time the timer measured.
     */
    private static void startWarningTimer(final String name, final String projectId, int defaultTime) {
        final String key = joinKey(name, projectId);

        // Example: history "3000,2500,4000" sorts to [2500, 3000, 4000] and gives 3000; with no
        // history for "appmonitor_app_on_create" the 3000 ms default is used.
        int fallbackTime = getMedianValue(key, defaultTime);

        WarningTimer timer = new WarningTimer(fallbackTime, elapsedRealtime(), warningGrads, new WarningTimer.WarningCallback() {
            @Override
            public void onWarning(int baseTime, long startTime, int level, double[] grads, long bgTime) {
                // The app spent time in the background during the measurement, so the delay is not
                // blamed on the app: it is only logged, with no exception and no counter.
                if (bgTime > 0) {
                    logEvent("WarningType", "ignore_background_warning",
                            "history", prefs.getString(key, ""),
                            "baseTime", baseTime,
                            "level", grads[level],
                            "WarningKey", name, "bgTime", bgTime, "ProjectId", projectId);
                } else {
                    // Built once so the exception and the counter below carry the same history,
                    // baseline and level fields.
                    JSONObject payload = buildPayload("history", prefs.getString(key, ""), "baseTime", baseTime, "level", grads[level], "bgTime", bgTime);
                    // With the default warningLevel of 1 and default grads, levels 0 and 1.25 only
                    // log "fluctuate", while levels 1 and up (1.5 and higher) report an exception.
                    // Example: baseline 3000 at level 1 states a threshold of 3000 * 1.5 = 4500
                    // ms.
                    if (level >= warningLevel) {
                        // 偏离中位数太多
                        MonitorUtils.exception("appmonitor", name, "exceed to  " + baseTime * grads[level], null, payload);
                        // A stack dump of every thread records what the app was doing when the
                        // threshold passed; it goes into the logged event, and non-production
                        // builds also print it.
                        String threadDump = UncaughtExceptionManager.dumpAllThreadStacks();
                        if (!GlobalEnv.isProduct()) {
                            Logger.warn(LOG_TAG, MONITOR_VERSION + " logcat 可能看不全\n" + threadDump);
                        }
                        logEvent("history", prefs.getString(key, ""),
                                "baseTime", baseTime, "level", grads[level],
                                "ThreadInfo", threadDump,
                                "WarningType", "too_long", "WarningKey", name, "ProjectId", projectId, "bgTime", bgTime);
                    } else {
                        logEvent("history", prefs.getString(key, ""),
                                "baseTime", baseTime, "level", grads[level],
                                "WarningType", "fluctuate", "WarningKey", name, "ProjectId", projectId, "bgTime", bgTime);
                    }
                    // Counted on every foreground firing, whichever level, with the project id and
                    // the grad value as dimensions.
                    MonitorUtils.recordCounter(name + "_timeout", 1.0, putJson(putJson(new JSONObject(), "projectId", projectId), "level", grads[level]), payload);
                }
            }
        });

        warningTimers.put(key, timer);
    }

    /**
     * Takes the upper median for even counts: [100, 200, 300, 400] has size 4, so index 2 gives
     * 300. A malformed stored entry makes Integer.valueOf throw.
     */
    private static int getMedianValue(String key, int defaultTime) {
        int medianValue = defaultTime;
        String history = prefs.getString(key, null);
        if (history != null) {
            String[] parts = history.split(",");
            List<Integer> values = new ArrayList<>(parts.length);
            for (String part : parts) {
                values.add(Integer.valueOf(part));
            }
            Collections.sort(values);
            medianValue = values.get(values.size() / 2);
        }
        return medianValue;
    }

    /**
     * The newest value goes first, so the stored string is ordered newest to oldest. Example:
     * "a,b,c,d,e" plus 900 becomes "900,a,b,c,d". apply() writes asynchronously.
     */
    private static void saveHistory(String key, int baseTime) {
        StringBuilder builder = new StringBuilder(baseTime + "");
        String history = prefs.getString(key, null);
        if (history == null) {
            prefs.edit().putString(key, builder.toString()).apply();
        } else {
            String[] parts = history.split(",");
            // Keeps only the newest entries so that, after the new value is prepended, at most
            // MAX_HISTORY_COUNT remain. Example: with 5 stored, the first 4 old values
            // are kept plus the new one, giving 5. With 3 stored, all 3 are kept plus the new one,
            // giving 4.
            int endIndex = parts.length < MAX_HISTORY_COUNT ? parts.length : MAX_HISTORY_COUNT - 1;
            for (int i = 0; i < endIndex; i++) {
                builder.append(",").append(parts[i]);
            }
            prefs.edit().putString(key, builder.toString()).apply();
        }
    }

    /**
     * Swallows and logs any exception from put, such as org.json rejecting a NaN or infinite
     * double, and returns the same object so calls can be nested.
     */
    private static JSONObject putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            Logger.error(LOG_TAG, ThrowableStringifier.stringify(e));
        }
        return json;
    }

    /**
     * Reads the arguments as key, value pairs and skips a pair whose key or value is null. A
     * trailing unpaired argument is ignored because the loop only visits odd indexes: ("a", 1,
     * "b") gives {"a":1}.
     */
    private static JSONObject buildPayload(Object... kvs) {
        JSONObject result = new JSONObject();
        if (kvs != null && kvs.length > 0) {
            for (int i = 1; i < kvs.length; i += 2) {
                if (kvs[i - 1] != null && kvs[i] != null) {
                    putJson(result, kvs[i - 1].toString(), kvs[i]);
                }
            }
        }
        // The standard fields are written after the caller's pairs, so they overwrite any caller
        // key with the same name.
        putJson(result, "MonitorVersion", MONITOR_VERSION);
        putJson(result, "IsForeground", AppStateUtil.isForeground());
        putJson(result, "MonitorId", MONITOR_ID);
        return result;
    }

    /**
     * Sorts by start time, oldest first. It compares explicitly rather than subtracting, because a
     * long difference cast to int could overflow and flip the sign.
     */
    private static Comparator<TimingRecord> orderByStart = new Comparator<TimingRecord>() {
        @Override
        public int compare(TimingRecord left, TimingRecord right) {
            return left.startTime < right.startTime ? -1 : left.startTime == right.startTime ? 0 : 1;
        }
    };

    /**
     * Builds a payload from key, value pairs and sends it together with the current event table.
     */
    public static void logEvent(Object... kvs) {
        JSONObject json = buildPayload(kvs);
        dumpEvents(json);
    }

    /**
     * Formats a snapshot of the shared completed records as a fixed-width table. During is end
     * minus start, FromInit is start minus boot time, and Diff is the gap from the previous row's
     * end. Overlaps give negative gaps: after a row ending at 300, a row starting at 250 shows
     * -50. For the first row, lastEnd starts at that row's own end, so a record from 100 to 300
     * shows a Diff of -200.
     */
    public static void dumpEvents(JSONObject json) {
        // print as oracle sql query result
        List<TimingRecord> all = new ArrayList<>(recorder.completed);
        // Only the shared list is trimmed, down to its last 20 entries in insertion order; the
        // table built below still uses the full snapshot.
        if (all.size() > MAX_EVENT_COUNT) {
            recorder.completed.clear();
            recorder.completed.addAll(all.subList(all.size() - 20, all.size()));
        }
        Collections.sort(all, orderByStart);
        StringBuilder sb = new StringBuilder(String.format(Locale.CHINA, "%15s %15s %15s %15s %15s %30s", "During", "FromInit", "Start", "End", "Diff", "TagName"));
        long bootTime = BaseApplication.sInitBootTime;
        long maxDuring = 0;
        long maxDiff = 0;
        long lastMaxEnd = 0;
        long lastEnd = all.size() > 0 ? all.get(0).endTime : 0;
        long during, fromInit, diff;
        for (TimingRecord record : all) {
            during = record.endTime - record.startTime;
            fromInit = record.startTime - bootTime;
            diff = record.startTime - lastEnd;

            sb.append("\n")
                    .append(String.format(Locale.CHINA, "%15s %15s %15s %15s %15s %30s",
                            during, fromInit, record.startTime, record.endTime,
                            diff, record.name));
            lastEnd = record.endTime;
            maxDuring = maxDuring < during ? during : maxDuring;
            maxDiff = maxDiff < diff ? diff : maxDiff;
            lastMaxEnd = lastMaxEnd < record.endTime ? record.endTime : lastMaxEnd;
        }
        String events = sb.toString();
        // Printed only in non-production builds, because the table can be long.
        if (!GlobalEnv.isProduct()) {
            Logger.info(LOG_TAG, MONITOR_VERSION + " logcat 可能看不全\n" + events);
        }
        // The table is stored under the key "Events:", trailing colon included, before the whole
        // object is reported.
        putJson(json, "Events:", events);
        Logger.reportJson(json);
    }

    /**
     * Returns -1 when no timer is registered under the key, either because none was started or
     * because it was already stopped. It returns 0 when the app stayed in the foreground, and the
     * background milliseconds otherwise. Callers report averages only on 0. Example: start 1000
     * and stop 4200 with no background time saves 3200 to history when track is set.
     */
    private static long stopTimer(String name, String projectId, boolean track) {
        long backgroundTime = -1;
        WarningTimer timer = warningTimers.remove(joinKey(name, projectId));
        if (timer != null) {
            long stopTime = elapsedRealtime();

            backgroundTime = ForegroundTimer.getInstance().backgroundTimeBetween(timer.startTime, stopTime);
            if (track && backgroundTime == 0) {
                saveHistory(joinKey(name, projectId), (int) (stopTime - timer.startTime));
            }

            // Cancelled after the history is saved; the timer has already been removed from the
            // map above, so a second stop returns -1.
            timer.cancel();
        }
        return backgroundTime;
    }

    /**
     * Always saves foreground durations to history.
     */
    private static long stopTiming(String name, String projectId) {
        return stopTimer(name, projectId, true);
    }

    /**
     * Copies a record under a project-qualified name, so "appmonitor_rnx_biz" for project "p1"
     * becomes "appmonitor_rnx_biz__p1", and adds the copy to the shared table. The original record
     * is left unchanged.
     */
    private static void addPrefixedEvent(TimingRecord event, String projectId) {
        TimingRecord newEvent = new TimingRecord(event.startTime, joinKey(event.name, projectId));
        newEvent.endTime = event.endTime;
        newEvent.label = event.label;
        recorder.completed.add(newEvent);
    }

    /**
     * Joins with "__" and drops a null side: ("a", "b") gives "a__b", ("a", null) gives "a", and
     * two nulls give "".
     */
    private static String joinKey(String part1, String part2) {
        if (part1 == null && part2 == null) {
            return "";
        } else if (part1 == null) {
            return part2;
        } else if (part2 == null) {
            return part1;
        } else {
            return part1 + "__" + part2;
        }
    }

    /**
     * Times Application.onCreate. Nested begin and end calls are allowed, and only the outermost
     * pair does any work.
     */
    public static class AppCreateMonitor {
        private static final String APP_ON_CREATE_EVENT = "appmonitor_app_on_create";

        /**
         * Counts open begin calls; beginCreate acts only on the 0 to 1 step and endCreate only on
         * the 1 to 0 step.
         */
        private static int createDepth = 0;

        public static void start() {
            beginCreate();
        }

        public static void finish(final RNXBaseApplication application) {
            endCreate(application);
        }

        public static void beginCreate() {
            // Post-increment checks the old value, so only the first of nested calls continues.
            if ((createDepth++) != 0) {
                return;
            }

            PerfTrace.beginTrace("app_on_create");

            // Put straight into records with the boot time as its start, so the total also covers
            // time before onCreate ran.
            TimingRecord totalEvent = new TimingRecord(BaseApplication.sInitBootTime, TOTAL_TIME_EVENT);
            recorder.records.put(totalEvent.name, totalEvent);

            TimingRecord event = recorder.start(APP_ON_CREATE_EVENT);

            // Loaded before the timers below start, so they use the grads and level last saved
            // from the config center. The current level is kept when none was saved.
            warningGrads = parseGrads(prefs.getString(WARNING_GRADS_KEY, DEFAULT_GRADS));
            warningLevel = prefs.getInt(WARNING_LEVEL_KEY, warningLevel);

            // The 20 s and 3 s values are baselines only when no history exists for these keys.
            startWarningTimer(totalEvent.name, null, 20 * 1000);
            startWarningTimer(event.name, null, 3 * 1000);
        }

        public static void endCreate(final RNXBaseApplication application) {
            // Pre-decrement checks the new value, so only the call that closes the outermost begin
            // continues.
            if ((--createDepth) != 0) {
                return;
            }

            TimingRecord event = recorder.stop(APP_ON_CREATE_EVENT);

            long bgTime = stopTiming(event.name, null);

            if (bgTime == 0) {
                MonitorUtils.recordAverage(event.name, event.endTime - event.startTime, null, buildPayload());
            } else {
                logEvent("WarningType", "ignore_background_stat", "ignoreValue", event.endTime - event.startTime, "WarningKey", event.name, "bgTime", bgTime);
            }

            // Registered each time the outermost endCreate runs. On every config change it
            // refreshes grads and level in memory and saves them for the next launch's
            // beginCreate.
            ConfigCenter.getInstance().addListener(new ConfigCenter.ConfigChangeListener() {
                @Override
                public void onConfigChanged() {
                    String str = ConfigCenter.getInstance().getString(WARNING_GRADS_KEY, DEFAULT_GRADS);
                    warningLevel = ConfigCenter.getInstance().getInt(WARNING_LEVEL_KEY, warningLevel);

                    warningGrads = parseGrads(str);
                    prefs.edit().putString(WARNING_GRADS_KEY, str).apply();
                    prefs.edit().putInt(WARNING_LEVEL_KEY, warningLevel).apply();
                }
            });

            // Posted to the main thread. It copies the per-initializer start and end times from
            // the application into the shared table; each initTimes[i] holds {start, end}. Null
            // arrays or arrays of different lengths only log a warning.
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long[][] initTimes = application.getOnApplicationCreateAnnotationTimes();
                        String[] initNames = application.getOnApplicationCreateAnnotationNames();
                        if (initTimes == null || initNames == null || initTimes.length != initNames.length) {
                            Logger.warn(LOG_TAG, "NO ");
                        } else {
                            for (int i = 0; i < initNames.length; i++) {
                                String name = initNames[i];
                                // joinKey with a non-null name gives names such as
                                // "appmonitor_app_c___" followed by the initializer name.
                                TimingRecord record = new TimingRecord(initTimes[i][0], joinKey("appmonitor_app_c_", name));
                                record.endTime = initTimes[i][1];
                                recorder.completed.add(record);
                            }
                        }
                    } catch (Exception e) {
                        Logger.warn(LOG_TAG, ThrowableStringifier.stringify(e));
                    }
                }
            });

            // Closes the trace that beginCreate opened for the same outermost pair.
            PerfTrace.endTrace();
        }
    }

    public static class SplashMonitor {
        private static final String SPLASH_EVENT = "appmonitor_splash_activity";
        /**
         * When false, endSplash still reports, but it does not add the duration to the splash
         * history.
         */
        private static boolean trackBackground = true;

        public static void startSplashTimeout() {
            TimingRecord event = recorder.start(SPLASH_EVENT);
            startWarningTimer(event.name, null, 8 * 1000);
        }

        public static void setTrackBackground(boolean track) {
            trackBackground = track;
        }

        public static void endSplash() {
            TimingRecord event = recorder.stop(SPLASH_EVENT);
            // The background time is computed whether or not the history is updated.
            long bgTime = stopTimer(event.name, null, trackBackground);
            if (bgTime == 0) {
                MonitorUtils.recordAverage(event.name, event.endTime - event.startTime, null, buildPayload());
            } else {
                logEvent("WarningType", "ignore_background_stat", "ignoreValue", event.endTime - event.startTime, "WarningKey", event.name, "bgTime", bgTime, "bgTime", bgTime);
            }
        }
    }

    /**
     * Times React Native loading phases per project id. Each start and end pair uses that
     * project's tracker, and the finished record is copied into the shared table with the project
     * suffix. Only the no-biz (5 s), platform (500 ms) and biz (10 s) phases also run warning
     * timers.
     */
    public static class RnxLoadMonitor {
        private static final String NO_BIZ_EVENT = "appmonitor_rnx_no_biz";

        private static Map<String, TimingTracker> noBizRecorders = new ConcurrentHashMap<>();
        /**
         * Filled by endLoadPlatform and read later by endNoBiz for the same project.
         */
        private static Map<String, String> codeCacheStatus = new ConcurrentHashMap<>();

        public static void startNoBiz(String projectId) {
            PerfTrace.beginTrace("no_biz_start");

            TimingRecord event = getOrCreate(noBizRecorders, projectId).start(NO_BIZ_EVENT);
            startWarningTimer(event.name, projectId, 5 * 1000);

            PerfTrace.endTrace();
        }

        /**
         * Stops the record and copies it right away. Stopping the timer and reporting are posted
         * to the main thread, so event and projectId are captured as finals.
         */
        public static void endNoBiz(final String projectId) {
            PerfTrace.beginTrace("no_biz_end");

            final TimingRecord event = getOrCreate(noBizRecorders, projectId).stop(NO_BIZ_EVENT);
            addPrefixedEvent(event, projectId);

            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    long bgTime = stopTiming(event.name, projectId);
                    if (bgTime == 0) {
                        // If endLoadPlatform never ran for this project, the status is null and
                        // org.json's put leaves the key out.
                        MonitorUtils.recordAverage(event.name, event.endTime - event.startTime, putJson(putJson(new JSONObject(), "projectId", projectId), "codeCacheStatus", codeCacheStatus.get(projectId)), buildPayload());
                    } else {
                        logEvent("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", event.endTime - event.startTime, "WarningKey", event.name, "bgTime", bgTime);
                    }
                }
            });

            PerfTrace.endTrace();
        }

        public static void startPackage(String projectId, String packageName) {
            // Uses the text after the last dot as the trace label, so "a.b.MyPackage" becomes
            // "MyPackage". With no dot, lastIndexOf returns -1 and the whole name is used.
            PerfTrace.beginTrace(packageName.substring(packageName.lastIndexOf(".") + 1));
            // The full package name is part of the event name, so each package gets its own
            // record.
            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_pkg_" + packageName);
        }

        public static void endPackage(String projectId, String packageName) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_pkg_" + packageName);
            addPrefixedEvent(event, projectId);

            PerfTrace.endTrace();
        }

        public static void startLoadPlatform(String projectId) {
            PerfTrace.beginTrace("load_plat");

            TimingRecord event = getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_platform");
            startWarningTimer(event.name, projectId, 500);
        }

        /**
         * Unlike the biz and no-biz phases, this stops its timer synchronously and reports no
         * average. The foreground duration still goes into history, and the status is kept for
         * endNoBiz.
         */
        public static void endLoadPlatform(String projectId, String codeCacheStatus) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_platform");
            addPrefixedEvent(event, projectId);
            stopTiming(event.name, projectId);
            RnxLoadMonitor.codeCacheStatus.put(projectId, codeCacheStatus);

            PerfTrace.endTrace();
        }

        public static void startLoadBiz(String projectId) {
            PerfTrace.beginTrace("load_biz");

            TimingRecord event = getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_biz");
            startWarningTimer(event.name, projectId, 10 * 1000);
        }

        /**
         * Same flow as endNoBiz, but the code cache status comes from this call instead of the
         * stored map.
         */
        public static void endLoadBiz(final String projectId, final String codeCacheStatus) {
            final TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_biz");
            addPrefixedEvent(event, projectId);

            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    long bgTime = stopTiming(event.name, projectId);
                    if (bgTime == 0) {
                        MonitorUtils.recordAverage(event.name, event.endTime - event.startTime, putJson(putJson(new JSONObject(), "projectId", projectId), "codeCacheStatus", codeCacheStatus), buildPayload());
                    } else {
                        logEvent("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", event.endTime - event.startTime, "WarningKey", event.name, "bgTime", bgTime);
                    }
                }
            });

            PerfTrace.endTrace();
        }

        public static void startReadBiz(String projectId) {
            PerfTrace.beginTrace("read_biz");

            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_read_biz");
        }

        public static void endReadBiz(String projectId) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_read_biz");
            addPrefixedEvent(event, projectId);

            PerfTrace.endTrace();
        }

        public static void startLoadRnJni(String projectId) {
            PerfTrace.beginTrace("load_rn_jni");
            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_load_rn_jni");
        }

        public static void endLoadRnJni(String projectId) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_load_rn_jni");
            addPrefixedEvent(event, projectId);

            PerfTrace.endTrace();
        }

        public static void startBridgeInit(String projectId) {
            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_bridge_initialize");
        }

        public static void endBridgeInit(String projectId) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_bridge_initialize");
            addPrefixedEvent(event, projectId);
        }

        public static void startCreateConst(String projectId) {
            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_create_const");
        }

        public static void endCreateConst(String projectId) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_create_const");
            addPrefixedEvent(event, projectId);
        }

        public static void startNativeProps(String projectId) {
            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_native_props");
        }

        public static void endNativeProps(String projectId) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_native_props");
            addPrefixedEvent(event, projectId);
        }

        public static void startBuildConfig(String projectId) {
            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_build_config_string");
        }

        public static void endBuildConfig(final String projectId) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_build_config_string");
            addPrefixedEvent(event, projectId);
        }

        public static void startRegistryBuild(String projectId) {
            PerfTrace.beginTrace("registry_build");

            getOrCreate(noBizRecorders, projectId).start("appmonitor_rnx_registry_build");
        }

        public static void endRegistryBuild(String projectId) {
            TimingRecord event = getOrCreate(noBizRecorders, projectId).stop("appmonitor_rnx_registry_build");
            addPrefixedEvent(event, projectId);

            PerfTrace.endTrace();
        }
    }

    /**
     * Measures JS preparation from the run-app start to the React activity end when there is no
     * splash, or to splash detach when there is one.
     */
    public static class JsPrepareMonitor {
        public static final String JS_PREPARE_EVENT = "appmonitor_js_prepare";

        /**
         * Shared by all projects and set by the most recent startRunApp, so it also decides which
         * end method reports.
         */
        private static boolean hasSplash;
        private static Map<String, TimingTracker> runTimers = new ConcurrentHashMap<>();

        public static void startRunApp(String projectId, boolean hasSplash) {
            PerfTrace.beginTrace("run_app");
            JsPrepareMonitor.hasSplash = hasSplash;
            getOrCreate(runTimers, projectId).start("appmonitor_run_app");
            // The warning key includes the splash flag, such as "appmonitor_js_prepare__true__p1",
            // so runs with and without a splash keep separate histories and medians.
            startWarningTimer(joinKey(JS_PREPARE_EVENT, hasSplash + ""), projectId, 2 * 1000);

            PerfTrace.endTrace();
        }

        public static void endRunApp(String projectId) {
            TimingTracker recorder = getOrCreate(runTimers, projectId);
            TimingRecord event = recorder.stop("appmonitor_run_app");
            addPrefixedEvent(event, projectId);

            PerfTrace.endTrace();
        }

        public static void startReactActivity(String projectId) {
            TimingTracker recorder = getOrCreate(runTimers, projectId);
            recorder.start("appmonitor_react_activity");

            PerfTrace.endTrace();
        }

        /**
         * With a splash, nothing is reported here; splashDetached reports instead.
         */
        public static void endReactActivity(final String projectId) {
            TimingTracker recorder = getOrCreate(runTimers, projectId);
            final TimingRecord reactActivityEvent = recorder.stop("appmonitor_react_activity");
            addPrefixedEvent(reactActivityEvent, projectId);

            if (!hasSplash) {
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the tracker means this project is reported once; a later call
                        // gets a fresh tracker from getOrCreate.
                        TimingTracker recorder = runTimers.remove(projectId);
                        if (recorder != null) {
                            // The first completed record in this project's tracker is taken as the
                            // start point, and the duration runs from its start to the React
                            // activity's end.
                            TimingRecord runAppEvent = recorder.completed.get(0);

                            long bgTime = stopTiming(joinKey(JS_PREPARE_EVENT, hasSplash + ""), projectId);
                            if (bgTime == 0) {

                                MonitorUtils.recordAverage(JS_PREPARE_EVENT, reactActivityEvent.endTime - runAppEvent.startTime, putJson(putJson(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId), buildPayload());
                                logEvent("WarningType", "normal", "ProjectId", projectId);
                            } else {
                                logEvent(
                                        "WarningType", "ignore_background_stat",
                                        "ProjectId", projectId,
                                        "ignoreValue", reactActivityEvent.endTime - runAppEvent.startTime,
                                        "WarningKey", reactActivityEvent.name,
                                        "bgTime", bgTime);
                            }
                        }
                    }
                });
            }
        }

        public static void splashAttached(final String projectId) {
            PerfTrace.beginTrace("splash_attached");

            TimingTracker recorder = getOrCreate(runTimers, projectId);
            recorder.start("appmonitor_splash_attached");

            PerfTrace.endTrace();
        }

        public static void splashDetached(final String projectId) {
            PerfTrace.beginTrace("splash_detached");

            TimingTracker recorder = getOrCreate(runTimers, projectId);
            final TimingRecord splashEvent = recorder.stop("appmonitor_splash_attached");
            addPrefixedEvent(splashEvent, projectId);

            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    TimingTracker recorder = runTimers.remove(projectId);
                    // As in endReactActivity, the duration runs from the first completed record's
                    // start, here to the splash's end.
                    TimingRecord runAppEvent = recorder.completed.get(0);

                    long bgTime = stopTiming(joinKey(JS_PREPARE_EVENT, hasSplash + ""), projectId);
                    if (bgTime == 0) {

                        MonitorUtils.recordAverage(JS_PREPARE_EVENT, splashEvent.endTime - runAppEvent.startTime, putJson(putJson(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId), buildPayload());
                    } else {
                        logEvent(
                                "WarningType", "ignore_background_stat",
                                "ProjectId", projectId,
                                "ignoreValue", splashEvent.endTime - runAppEvent.startTime,
                                "WarningKey", splashEvent.name,
                                "bgTime", bgTime);
                    }

                    // The outer class's recorder is named explicitly because the local variable
                    // shadows it. This ends the boot-to-splash-detach total that beginCreate
                    // started.
                    final TimingRecord totalEvent = InitTimeMonitor.recorder.stop(TOTAL_TIME_EVENT);

                    // Passing true saves the total to history the same way stopTiming does.
                    long totalBgTime = stopTimer(totalEvent.name, null, true);
                    if (totalBgTime == 0) {
                        MonitorUtils.recordAverage(totalEvent.name, totalEvent.endTime - totalEvent.startTime, putJson(putJson(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId), buildPayload());
                        logEvent("WarningType", "normal", "ProjectId", projectId);
                    } else {
                        logEvent("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", totalEvent.endTime - totalEvent.startTime, "WarningKey", totalEvent.name, "bgTime", totalBgTime);
                    }
                }
            });

            PerfTrace.endTrace();
        }
    }

    /**
     * Every poll samples native memory and asks each active React instance for its JS heap size.
     */
    public static class MemoryMonitor {
        private static final int FOREGROUND_INTERVAL_MS = 30 * 1000;
        private static final int BACKGROUND_INTERVAL_MS = 5 * 60 * 1000;

        /**
         * Runs only when the executor setting is enabled. The first sample comes after 30 s, and
         * each run schedules the next one even if sampling failed: every 30 s in the foreground,
         * every 5 min in the background. Each call starts its own chain.
         */
        public static void schedulePolling() {
            if (ExecutorSettings.getInstance().getEnabled()) {
                MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reportMemory();
                        } catch (Exception e) {
                            // Logging the failure is itself wrapped, so an exception there cannot
                            // stop the next post below.
                            try {
                                Logger.debug(LOG_TAG, ThrowableStringifier.stringify(e));
                            } catch (Exception e2) {
                                Logger.error(LOG_TAG, ThrowableStringifier.stringify(e));
                            }
                        }
                        MainThreadHandler.getMainHandler().postDelayed(this, AppStateUtil.isForeground() ? FOREGROUND_INTERVAL_MS : BACKGROUND_INTERVAL_MS);
                    }
                }, FOREGROUND_INTERVAL_MS);
            }
        }

        /**
         * Sends a memory request to every active React instance; the JS_MEMORY_CALLBACK handles
         * the answers later. It then reports this process's memory right away.
         */
        private static void reportMemory() throws JSONException {
            List<ReactInstanceManager> reactInstanceManagers = ReactHostManager.getInstance().getActiveManagers();
            // Boxed as a Double so the request map holds an object value.
            double requestTime = System.currentTimeMillis();
            for (final ReactInstanceManager reactInstanceManager : reactInstanceManagers) {
                JSONObject jsonObj = new JSONObject(MapBuilder.<String, Object>of("requestTime", ((Double) requestTime)));
                BridgeManager.getInstance().sendRequest(ReactHostManager.getInstance().getProjectId(reactInstanceManager), "rnx_internal_engine_memory_info", jsonObj, JS_MEMORY_CALLBACK);
            }

            final String[] KEYS = {"java-heap", "native-heap", "code", "stack", "graphics", "private-other", "system", "total-pss", "total-swap"};

            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);

            JSONObject payload = buildPayload();
            for (String key : KEYS) {
                payload.put(key, getMemoryValue(key, memoryInfo));
            }
            MonitorUtils.recordAverage("appmonitor_app_meminfo", memoryInfo.getTotalPss(), putJson(new JSONObject(), "pid", GlobalEnv.getPid()), payload);

            Logger.warn(LOG_TAG, payload.toString());
        }

        /**
         * From API 23, reads "summary.<key>" from getMemoryStat. Older versions map only some keys
         * and return "-1" for the rest.
         */
        private static String getMemoryValue(String key, Debug.MemoryInfo memoryInfo) {
            String value = "-1";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                value = memoryInfo.getMemoryStat("summary." + key);
            } else {
                switch (key) {
                    case "java-heap":
                        value = Integer.toString(memoryInfo.dalvikPrivateDirty);
                        break;
                    case "native-heap":
                        value = Integer.toString(memoryInfo.nativePrivateDirty);
                        break;
                    case "system":
                        // Example: total PSS 100000, private clean 10000 and private dirty 60000
                        // give 30000. Before KitKat these getters are unavailable, so "-1" is
                        // returned.
                        value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Integer.toString(memoryInfo.getTotalPss() - memoryInfo.getTotalPrivateClean() - memoryInfo.getTotalPrivateDirty()) : "-1";
                        break;
                    case "total-pss":
                        value = Integer.toString(memoryInfo.getTotalPss());
                        break;
                    case "code":
                    case "stack":
                    case "graphics":
                    case "private-other":
                    case "total-swap":
                    default:
                        value = "-1";
                        break;
                }
            }
            return value;
        }

        /**
         * Ignores responses without getHeapStatistics.used_heap_size. It copies the standard
         * payload fields into the response, overwriting same-named keys, and reports with the
         * response's projectId as the dimension.
         */
        private static final ResponseCallback JS_MEMORY_CALLBACK = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject ret) throws JSONException {
                if (ret.has("getHeapStatistics")) {
                    JSONObject statistics = ret.getJSONObject("getHeapStatistics");
                    if (statistics.has("used_heap_size")) {
                        long used_heap_size = statistics.getLong("used_heap_size");

                        JSONObject payload = buildPayload();
                        Iterator<String> keys = payload.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            ret.put(key, payload.get(key));
                        }
                        MonitorUtils.recordAverage("appmonitor_js_meminfo", used_heap_size, putJson(new JSONObject(), "projectId", ret.get("projectId")), ret);

                        Logger.warn(LOG_TAG, ret.toString());
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger.debug(LOG_TAG, "code: " + code + ", msg: " + msg);
            }
        };
    }

    /**
     * Off by default; when enabled, each open is recorded as 1.0 for success or 0.0 for failure,
     * so the average gives the success rate per feature.
     */
    public static class SchemeMonitor {
        public static boolean enabled = false;

        public static void reportSchemeOpen(String schemeFeature, boolean success) {
            if (enabled) {
                MonitorUtils.recordPercent("appmonitor_scheme_open", success ? 1.0 : 0.0, putJson(new JSONObject(), "projectId", schemeFeature), buildPayload());
            }
        }
    }
}
