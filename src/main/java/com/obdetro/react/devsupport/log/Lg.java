/*
 * Static logging front end that writes to Logcat in two cases: when the build isn't a product
 * build, the tag passes ReactLogHelper's filter and AS printing is on, or whenever the bridge
 * debugger's log switch is on. Every v/d/i/w/e overload funnels into log with a level constant.
 * The print flag is read from the ReactLogHelper singleton when this class initializes, which
 * creates that helper and loads its settings. applySettings later overwrites it. logList is a
 * shared, lock-guarded buffer that ReactLogHelper drains for upload.
 */
package com.obdetro.react.devsupport.log;

import android.os.Build;
import android.util.Log;

import com.obdetro.react.devsupport.BridgeLogDebugger;
import com.evsafen.GlobalEnv;

import java.util.LinkedList;

public class Lg {

    public static long jsCallStart = 0L;

    /**
     * Level constants mirror android.util.Log values, so callers can pass them straight to log's
     * switch.
     */
    public static final int INFO = Log.INFO;
    public static final int VERBOSE = Log.VERBOSE;
    public static final int ERROR = Log.ERROR;
    public static final int WARN = Log.WARN;
    public static final int DEBUG = Log.DEBUG;
    public static final int ASSERT = Log.ASSERT;

    /**
     * Tag names used as keys of the settings filter map. The TIMER sub-tags are matched by
     * ReactLogHelper.isTimerLog and folded into the TIMER entry.
     */
    public static final String PERFORMANCE_TAG = "PERFORMANCE_LOG";
    public static final String NATIVE_TAG = "NATIVE";
    public static final String JS_TO_NATIVE_TAG = "JS->NATIVE";
    public static final String NATIVE_TO_JS_TAG = "NATIVE->JS";
    public static final String REACT_NATIVE_JS_TAG = "ReactNativeJS";
    public static final String TIMER_TAG = "TIMER";
    public static final String TIMER_JSCALL_TAG = "JSCall";
    public static final String TIMER_TIMING_TAG = "Timing";
    public static final String TIMER_JSTIMERSEXECUTION_TAG = "JSTimersExecution";

    protected static final boolean canSendLogServer = false;  // 可以发送日志到服务器
    protected static boolean canPintLogAS = ReactLogHelper.getInstance().settings.isCanPrintLogForAS(); // 可以在Android studio打印日志
    /**
     * Guarded by synchronizing on the list itself. Entries are moved out in bulk by
     * ReactLogHelper.drainLogsAsJson.
     */
    protected static LinkedList<ReactLogModule> logList = new LinkedList<>();

    @Deprecated
    public static int v(String tag, String msg) {
        return log(tag, msg, Log.VERBOSE, null);
    }

    @Deprecated
    public static int v(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.VERBOSE, tr);
    }

    @Deprecated
    public static int d(String tag, String msg) {
        return log(tag, msg, Log.DEBUG, null);
    }

    @Deprecated
    public static int d(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.DEBUG, tr);
    }

    @Deprecated
    public static int i(String tag, String msg) {
        return log(tag, msg, Log.INFO, null);
    }

    @Deprecated
    public static int i(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.INFO, tr);
    }

    @Deprecated
    public static int w(String tag, String msg) {
        return log(tag, msg, Log.WARN, null);
    }

    @Deprecated
    public static int w(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.WARN, tr);
    }

    @Deprecated
    public static int e(String tag, String msg) {
        return log(tag, msg, Log.ERROR, null);
    }

    @Deprecated
    public static int e(Class<?> cls, String msg, Throwable tr) {
        // Uses the class's simple name as the tag, so a nested class logs under its own short
        // name.
        return log(cls.getSimpleName(), msg, Log.ERROR, tr);
    }

    @Deprecated
    public static int e(String tag, String msg, Object... args) {
        String info = formatString(msg, args);
        return log(tag, info, Log.ERROR, null);
    }

    private static String formatString(String msg, Object... args) {
        // A null Locale makes String.format apply no localization.
        return String.format(null, msg, args);
    }

    @Deprecated
    public static int e(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.ERROR, tr);
    }

    private static final String mPackageName = "Rnx";
    private static final String mDevice = Build.MODEL;

    @Deprecated
    public static int log(String tag, String msg, int level, Throwable tr) {
        // The bridge switch bypasses the build type, the tag filter and canPintLogAS entirely.
        boolean bridgeLogEnabled = BridgeLogDebugger.getInstance().isBridgeLogEnabled();
        boolean native_loggable = !GlobalEnv.isProduct()
                && ReactLogHelper.getInstance().shouldPrintLog(tag, msg) && canPintLogAS;
        if (native_loggable || bridgeLogEnabled) {
            switch (level) {
                case VERBOSE:
                    if (tr == null) {
                        Log.v(tag, msg);
                    } else {
                        // Below error level only the throwable's message is appended; the stack
                        // trace is not printed.
                        Log.v(tag, msg + "; tr=" + tr.getMessage());
                    }
                    break;
                case DEBUG:
                    if (tr == null) {
                        Log.d(tag, msg);
                    } else {
                        Log.d(tag, msg + "; tr=" + tr.getMessage());
                    }
                    break;
                case INFO:
                    if (tr == null) {
                        Log.i(tag, msg);
                    } else {
                        Log.i(tag, msg + "; tr=" + tr.getMessage());
                    }
                    break;
                case WARN:
                    if (tr == null) {
                        Log.w(tag, msg);
                    } else {
                        Log.w(tag, msg + "; tr=" + tr.getMessage());
                    }
                    break;
                case ERROR:
                    if (tr == null) {
                        Log.e(tag, msg);
                    } else {
                        // At error level the throwable itself is passed, so Logcat prints its full
                        // stack trace.
                        Log.e(tag, msg, tr);
                    }
                default:
                    break;
            }
        }

        // Always returns 0, whether or not anything was printed.
        return 0;
    }

    private static void addLogToList(String tag, String msg) {
        // Each entry records a fixed package label, the device model, "tag: msg" and the current
        // time in milliseconds.
        ReactLogModule log = new ReactLogModule(mPackageName, mDevice, (new StringBuffer(tag)).append(": ").append(msg).toString(), System.currentTimeMillis());
        synchronized (logList) {
            logList.add(log);
        }
    }
}
