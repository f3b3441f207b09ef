/*
 * Captures crashes for the app. init records the Application, can start native BreakPad capture
 * that writes into the crash log directory, and can install this single shared instance as the
 * process-wide default uncaught exception handler. On an uncaught exception it collects crash info
 * through UncaughtExceptionManager, adds thread stacks and logcat output, hands everything to
 * CrashSendService, and then passes the exception on to the handler that was installed before it.
 * init must run before a crash, or application is still null when crash info is collected.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.errors.util.CrashFileUtils;

import java.util.Map;

public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "EvsafenUncaught";

    private static UncaughtHandler instance = new UncaughtHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Application application;

    private UncaughtHandler() {
    }

    public static UncaughtHandler getInstance() {
        return instance;
    }

    /**
     * @param enableBreakPad 是否初始化BreakPad
     * @param installDefaultHandler 是否替换默认的UncaughtExceptionHandler
     */
    public void init(Application application, boolean enableBreakPad, boolean installDefaultHandler) {
        this.application = application;
        if (enableBreakPad) {
            new CrashHandler().initBreakPad(CrashFileUtils.getLogDir(application).getAbsolutePath());
        }

        if (installDefaultHandler) {
            // The previous handler is saved before this one replaces it, so crashes still reach it
            // afterwards. When installDefaultHandler is false, it stays null and nothing is
            // chained.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Map<String, String> crashInfo = UncaughtExceptionManager.collectCrashInfo(thread, ex, application);
            sendCrashLog(crashInfo);
        } catch (Throwable e) {
            Log.e(TAG, "Error while save log", e);
        } finally {
            // Runs even when collecting or sending failed, so the previous handler still receives
            // the exception, and its own failure is only logged.
            try {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            } catch (Throwable eP) {
                Log.e(TAG, "Error invoke parent ExceptionHandler", eP);
            }
        }
    }

    private void sendCrashLog(Map<String, String> params) throws JsonProcessingException {
        String dumpStacks = UncaughtExceptionManager.dumpAllThreadStacks();
        // 线程信息超过80KB时不上报
        String threadInfo = dumpStacks.length() > 80 * 1024 ? null : dumpStacks;
        // Removing the page history takes it out of params, so it travels as its own argument
        // rather than inside the params map.
        String pageHistory = params.remove("_pageHistory");

        Log.e(TAG, "Start send and save the crash file.");
        CrashSendService.saveAndSendCrash(application
                , params, null, UncaughtExceptionManager.execShellCommand("logcat -d -v threadtime -b main", 1000, 20 * 1024)
                , UncaughtExceptionManager.execShellCommand("logcat -d -v threadtime -b events", 1000, 5 * 1024)
                , pageHistory, threadInfo);
    }
}
