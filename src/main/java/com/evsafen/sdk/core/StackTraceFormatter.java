/*
 * Turns a throwable into text laid out like the platform's stack traces: first the throwable
 * itself, then its suppressed exceptions, then each cause in turn. formatThrowable renders one
 * throwable as a header line followed by one indented "at" line per frame.
 */
package com.evsafen.sdk.core;

import android.os.Build;

public class StackTraceFormatter {

    /**
     * 格式化异常堆栈信息
     *
     * <pre>
     *     java.lang.RuntimeException Crash
     *         at java.lang.reflect.Method.invoke(Method.java:372)
     *         at android.view.View.performClick(View.java:5245)
     *         ...
     *     Suppressed: java.lang.IllegalStateException
     *         ...
     *     Caused by: java.lang.ClassNotFoundException
     *         at java.lang.BootClassLoader.findClass(ClassLoader.java:781)
     *         at java.lang.BootClassLoader.loadClass(ClassLoader.java:841)
     * </pre>
     */
    public static String getStackTraceString(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append(formatThrowable(throwable, "", "")).append('\n');

        // getSuppressed exists from API 19, and only the top throwable's suppressed list is
        // printed, not the lists of its causes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Throwable[] suppressedExceptions = throwable.getSuppressed();
            if (suppressedExceptions != null) {
                for (Throwable exception : suppressedExceptions) {
                    sb.append(formatThrowable(exception, "Suppressed: ", "\t")).append('\n');
                }
            }
        }

        Throwable cause = throwable;
        // Follows getCause until it returns null, so a chain A → B → C adds "Caused by:" blocks
        // for B and C. Their frame lines get an extra leading tab.
        while ((cause = cause.getCause()) != null) {
            sb.append(formatThrowable(cause, "Caused by: ", "\t")).append('\n');
        }
        return sb.toString();
    }

    private static String formatThrowable(Throwable throwable, String prefix, String prefixOfStackLines) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix)
                .append(throwable.getClass().getName()).append(' ').append(throwable.getMessage())
                .append('\n');
        StackTraceElement[] elements = throwable.getStackTrace();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                sb.append(prefixOfStackLines)
                        .append("\tat ").append(element.toString())
                        .append('\n');
            }
        }
        return sb.toString();
    }
}
