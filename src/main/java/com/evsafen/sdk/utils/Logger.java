/*
 * Static logging facade in which every call is forwarded unchanged to one LogBackend held in a
 * static field. That field starts as a DefaultLogPrinter and is replaced by setPrinter. LogBackend
 * defines the level methods, a Log.println-style entry point and four report methods, so swapping
 * the backend changes where both the level output and the reports go. Calls made before setPrinter
 * use the default printer.
 */
package com.evsafen.sdk.utils;

import org.json.JSONObject;

/**
 * 日志工具类,所有日志的输出点都由这里出去.
 */

public class Logger {


    /**
     * Read at each call, so a backend set by setPrinter takes effect for all later calls from any
     * caller.
     */
    private static LogBackend sDelegate = new DefaultLogPrinter();


    /**
     * 设置日志打印的底层。如果要修改底层，需要实现{@link LogBackend}并在此处设置。{@link DefaultLogPrinter}只是提供了默认的打印
     * 通过在初始化时设置此处设置底层，可以在这里切换日志的上报等。
     */
    public static void setPrinter(LogBackend printer) {
        // printer must be non-null, since every later Logger method dereferences it.
        sDelegate = printer;
    }

    /**
     * Returns the backend currently receiving calls, which is the DefaultLogPrinter until
     * setPrinter is called.
     */
    public static LogBackend getPrinter() {
        return sDelegate;
    }

    public static void debug(String TAG, String message) {
        sDelegate.debug(TAG, message);
    }

    public static void debug(String TAG, String message, Throwable throwable) {
        sDelegate.debug(TAG, message, throwable);
    }

    public static void verbose(String TAG, String message) {
        sDelegate.verbose(TAG, message);
    }

    public static void verbose(String TAG, String message, Throwable throwable) {
        sDelegate.verbose(TAG, message, throwable);
    }

    public static void info(String TAG, String message) {
        sDelegate.info(TAG, message);
    }

    public static void info(String TAG, String message, Throwable throwable) {
        sDelegate.info(TAG, message, throwable);
    }

    public static void warn(String TAG, String message) {
        sDelegate.warn(TAG, message);
    }

    public static void warn(String TAG, String message, Throwable throwable) {
        sDelegate.warn(TAG, message, throwable);
    }

    public static void error(String TAG, String message) {
        sDelegate.error(TAG, message);
    }

    public static void error(String TAG, String message, Throwable throwable) {
        sDelegate.error(TAG, message, throwable);
    }

    public static void println(int level, String TAG, String message) {
        sDelegate.println(level, TAG, message);
    }

    /**
     * 上报错误日志
     *
     * @param message 必填，错误信息
     */
    public static void reportError(String TAG, String message) {
        sDelegate.reportError(TAG, message);
    }

    /**
     * With the default printer, the Throwable's stack trace is added to the written JSON under
     * "throwInfo".
     */
    public static void reportError(String TAG, String message, Throwable throwable) {
        sDelegate.reportError(TAG, message, throwable);
    }

    /**
     * With the default printer, the object is logged through its toString and then written through
     * UELogHelper.writeLog.
     */
    public static void reportJson(JSONObject jsonObject) {
        sDelegate.reportJson(jsonObject);
    }

    /**
     * With the default printer, the message goes to UELogHelper.saveRnxMessage after an info log.
     */
    public static void reportMessage(String message) {
        sDelegate.reportMessage(message);
    }


    /**
     * A backend receives every call Logger makes and must implement all of them, since Logger has
     * no fallback for a missing behaviour.
     */
    public interface LogBackend {

        public void debug(String TAG, String message);

        public void debug(String TAG, String message, Throwable throwable);

        public void verbose(String TAG, String message);

        public void verbose(String TAG, String message, Throwable throwable);

        public void info(String TAG, String message);

        public void info(String TAG, String message, Throwable throwable);

        public void warn(String TAG, String message);

        public void warn(String TAG, String message, Throwable throwable);

        public void error(String TAG, String message);

        public void error(String TAG, String message, Throwable throwable);

        /**
         * 底层log实现。仅作为API对应android.util.Log.println方法
         *
         * @param level   日志等级。一般2-VERBOSE, 3-DEBUG, 4-INFO, 5-WARNING, 6-ERROR, 7-ASSERT。与{@link android.util.Log} 保持一致
         * @param TAG     日志标签
         * @param message 日志信息
         */
        public void println(int level, String TAG, String message);

        /**
         * 上报错误日志
         *
         * @param message 必填，错误信息
         */
        public void reportError(String TAG, String message);

        /**
         * 上报错误日志
         *
         * @param message 必填，错误信息
         */
        public void reportError(String TAG, String message, Throwable throwable);

        /**
         * Takes a prebuilt object; DefaultLogPrinter builds one of these itself in the reportError
         * overload that takes a Throwable.
         */
        public void reportJson(JSONObject jsonObject);

        public void reportMessage(String message);
    }
}
