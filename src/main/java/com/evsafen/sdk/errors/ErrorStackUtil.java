/*
 * Builds a printable stack report for a throwable: its own frames, then each suppressed throwable,
 * then every cause down the chain, with each block followed by an extra newline.
 */
package com.evsafen.sdk.errors;

import android.os.Build;

public class ErrorStackUtil {
    public static String getCrashStack(Throwable throwable) {
        StringBuilder errMsg = new StringBuilder();
        // The top throwable gets no header prefix and an empty frame prefix, so its frames are
        // indented only by the tab inside "\tat ".
        errMsg.append(getSingleThrowableStack(throwable,"","")).append('\n');

        // getSuppressed exists only from API 19, so older devices get no suppressed section.
        if (Build.VERSION.SDK_INT >= 19) {
            Throwable[] throwableSuppressed = throwable.getSuppressed();
            if (throwableSuppressed != null) {
                for (Throwable suppressed : throwableSuppressed) {
                    String errSuppressed = getSingleThrowableStack(suppressed,"Suppressed: ","\t");
                    errMsg.append(errSuppressed).append('\n');
                }
            }
        }

        //cause
        Throwable cause = throwable;
        while (true) {
            // Follows getCause until it returns null and prints each nested cause under a "Caused
            // by: " header; suppressed throwables of causes are not listed.
            cause = cause.getCause();
            if (cause == null) {
                break;
            }
            String causeMsg = getSingleThrowableStack(cause,"Caused by: ","\t");
            errMsg.append(causeMsg).append('\n');
        }

        return errMsg.toString();
    }

    /**
     * getSingleThrowableStack
     *
     * @param headerPrefix 首行前缀, 如 Suppressed ...
     * @param exPrefix StackTraceElement前缀, 一般用\t
     * */
    private static String getSingleThrowableStack(Throwable throwable, String headerPrefix, String exPrefix) {
        StringBuilder sb = new StringBuilder();
        // The class name and message are appended back to back with no separator, and a null
        // message adds the text "null".
        sb.append(headerPrefix).append(throwable.getClass().getName()).append(throwable.getMessage()).append('\n');

        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        if (stackTraceElements != null) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                // exPrefix goes before the fixed "\tat ", so suppressed and cause blocks, which
                // pass a tab, end up two tabs deep.
                sb.append(exPrefix).append("\tat ").append(stackTraceElement.toString()).append('\n');
            }
        }

        return sb.toString();
    }
}
