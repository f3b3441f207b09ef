/*
 * Stand-in for the Bugly crash report SDK's CrashReport (the crash collection service): it keeps the
 * app's strategy and user data, and on an uncaught exception calls the strategy's CrashHandleCallback
 * (as the service does to collect extra data) before passing the crash on to the previous handler.
 * Nothing is uploaded and the process is not ended by it.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {

    public static final Map<String, String> userData = new HashMap<>();
    private static UserStrategy userStrategy;
    private static String userId;
    private static boolean developmentDevice;

    public static class CrashHandleCallback {
        public static final int CRASHTYPE_JAVA_CRASH = 0;

        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                String errorMessage, String errorStack) {
            return null;
        }

        public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                String errorMessage, String errorStack) {
            return null;
        }
    }

    public static class UserStrategy {
        private String appVersion;
        private boolean uploadProcess = true;
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * In this stub the context, appId and isDebug are not used, unlike Bugly, which uses the app
     * id to send crash reports to its service.
     */
    public static synchronized void initCrashReport(Context context, String appId, boolean isDebug,
            UserStrategy strategy) {
        userStrategy = strategy;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                CrashHandleCallback callback = userStrategy == null ? null : userStrategy.callback;
                if (callback != null) {
                    String stack = Log.getStackTraceString(e);
                    // The map and bytes the callback returns are dropped in this stub, unlike
                    // Bugly, which adds them to the crash report as extra data.
                    callback.onCrashHandleStart(CrashHandleCallback.CRASHTYPE_JAVA_CRASH, e.getClass().getName(),
                            e.getMessage(), stack);
                    callback.onCrashHandleStart2GetExtraDatas(CrashHandleCallback.CRASHTYPE_JAVA_CRASH,
                            e.getClass().getName(), e.getMessage(), stack);
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }

    public static void putUserData(Context context, String key, String value) {
        synchronized (userData) {
            userData.put(key, value);
        }
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void testJavaCrash() {
        throw new RuntimeException("This Crash create for Test! You can go to Bugly see more detail!");
    }

    /**
     * In this stub, testNativeCrash throws a Java UnsupportedOperationException on the calling
     * thread, unlike Bugly, whose testNativeCrash crashes the process in native code.
     */
    public static void testNativeCrash() {
        throw new UnsupportedOperationException("no native crash without the native library");
    }

    public static void testANRCrash() {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ignored) {
        }
    }
}
