/*
 * Builds a printable stack trace string for a Throwable: the throwable itself, then its suppressed
 * exceptions on API 19 and later, then its chain of causes, each block followed by its frames. If
 * anything fails while building, it returns a short fallback string containing both messages
 * instead of throwing.
 */
package com.evsafen.sdk.errors.util;

import android.os.Build;

public class StackTraceUtils {

    public static String getStackTraceString(Throwable originThrowable) {
        try {
            StringBuilder sb = new StringBuilder();

            Throwable throwable = originThrowable;

            // Build.VERSION.SDK_INT == 19(KITKAT -> SDK_INT == 19)
            // Android4.4起增加了Suppressed字段
            sb.append(formatThrowable(throwable, "", ""))
                    .append('\n');

            // getSuppressed is only available from API 19, so older devices skip this block. Only
            // the top throwable's suppressed list is printed; the causes of suppressed exceptions
            // are not.
            if (Build.VERSION.SDK_INT >= 19) {
                Throwable[] suppressedExceptions = throwable.getSuppressed();
                if (suppressedExceptions != null) {
                    // NOTE: 暂时假设：<Throwable>[Throwable, Throwable, Throwable ...]
                    // 如果也有cause，cause为[Throwable]
                    for (Throwable suppressedThrowable : suppressedExceptions) {
                        sb.append(formatThrowable(suppressedThrowable, "Suppressed: ", "\t"))
                                .append('\n');
                    }
                }
            }

            // Follows getCause from the top throwable, printing each cause as its own block with a
            // 'Caused by: ' prefix.
            while ((throwable = throwable.getCause()) != null) {
                sb.append(formatThrowable(throwable, "Caused by: ", "\t"))
                        .append('\n');
            }

            return sb.toString();  // 返回结果信息
        } catch (Throwable newThrowable) {
            return "getCrashStackError" + " \noriginThrowable: " + originThrowable.getMessage()
                        + "\nnewThrowable: " + newThrowable.getMessage();
        }
    }

    private static String formatThrowable(Throwable throwable, String prefix, String paddingRight) {
        StringBuilder sb = new StringBuilder();
        // A null message is appended as the text null, so a NullPointerException with no message
        // gives 'java.lang.NullPointerException null'.
        sb.append(prefix)
                .append(throwable.getClass().getName())
                .append(' ')
                .append(throwable.getMessage())
                .append('\n');

        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        if (stackTraceElements != null) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                // paddingRight goes before the tab, so top-level frames start with one tab and
                // suppressed or cause frames start with two.
                sb.append(paddingRight)
                        .append("\tat ")
                        .append(stackTraceElement.toString())
                        .append('\n');
            }
        }

        return sb.toString();
    }

}
