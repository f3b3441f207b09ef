/*
 * Answers questions about the calling process by scanning ActivityManager's list of running app
 * processes for the entry whose pid equals this process's pid, then comparing that entry's name.
 * isMainProcess compares it with the package name, which names an app's default process, and
 * isProcessRunning with a caller-supplied name, so both report only on the current process. A null
 * process list makes both return false.
 */
package com.obdetro.react.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

    /**
     * For example, in package "com.example.app" a process started as "com.example.app:push" has a
     * different name and yields false.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        String currentPackageName = context.getPackageName();
        int currentPid = android.os.Process.myPid();

        boolean isMainProcess = false;
        if (runningAppProcessInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfos) {
                if (processInfo.pid == currentPid && currentPackageName.equals(processInfo.processName)) {
                    isMainProcess = true;
                    break;
                }
            }
        }

        return isMainProcess;
    }

    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        int currentPid = android.os.Process.myPid();

        boolean isMainProcess = false;
        if (runningAppProcessInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfos) {
                if (processInfo.pid == currentPid && processName.equals(processInfo.processName)) {
                    isMainProcess = true;
                    break;
                }
            }
        }

        return isMainProcess;
    }
}
