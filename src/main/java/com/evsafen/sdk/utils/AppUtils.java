/*
 * Static helpers for the app process and the device. They restart or quit the app, bring its tasks
 * to the front, read app and device memory, and check for su. Restarting hands work to
 * KillSelfService before the process exits. Quitting picks a shutdown path by SDK level. The
 * methods share no state and each gets system services from the Context passed in.
 */
package com.evsafen.sdk.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.List;

public class AppUtils {
    /**
     * The package name and the delay travel as extras to KillSelfService. startService must be
     * called before System.exit(0), because nothing after the exit runs.
     */
    public static void restartApp(Context context, long Delayed) {
        /**开启一个新的服务，用来重启本APP*/
        Intent intent1 =new Intent(context,KillSelfService.class);
        intent1.putExtra("PackageName",context.getPackageName());
        intent1.putExtra("Delayed", Delayed);
        context.startService(intent1);

        /**杀死整个进程**/
        System.exit(0);
    }

    /**
     * Uses a fixed delay value of 500 for KillSelfService.
     */
    public static void restartApp(Context context) {
        restartApp(context, 500);
    }

    /**
     * 退出app
     * @param context
     */
    public static void quitApp(Context context) {
        // On API 21 and up, a local class carries @TargetApi(21), so the annotation covers only
        // the calls that need that level.
        if (Build.VERSION.SDK_INT >= 21) {
            // 针对 5.0 以上版本，需将所有任务删除后再杀死进程
            class T21 {
                @TargetApi(21)
                public void quit() {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.AppTask> appTasks = am.getAppTasks();
                    for (ActivityManager.AppTask appTask : appTasks) {
                        appTask.finishAndRemoveTask();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    am.killBackgroundProcesses(context.getPackageName());
                    System.exit(0);
                }
            }
            new T21().quit();
        } else if (Build.VERSION.SDK_INT >= 11) {
            // 针对 3.0 到 5.0 版本，清空任务栈重新打开入口Activity，延时后杀死进程
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // CLEAR_TASK combined with NEW_TASK wipes the app's existing task and starts the
            // launcher activity in a fresh one. The NO_ANIMATION and EXCLUDE_FROM_RECENTS flags
            // keep that relaunch quiet.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            // The process is killed 300 ms later on the main thread, after startActivity has
            // already been issued.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }, 300);
        } else {
            // 针对 3.0 以下版本
            android.os.Process.killProcess(android.os.Process.myPid());
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        }
    }

    /**
     * 将APP移到前台
     * @param context
     */
    public static boolean moveToFront(Context context) {
        // Stays false unless at least one task with activities is moved to the front. When several
        // tasks match, each is moved in turn.
        boolean isForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Below API 23 it scans every running task and keeps those whose base activity's short
        // name contains "<package>/". From API 23 on, getAppTasks returns only this app's tasks,
        // so no package check is done there.
        if (Build.VERSION.SDK_INT < 23) {
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(Integer.MAX_VALUE);
            if (runningTasks != null) {
                for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
                    if ((taskInfo.numActivities > 0) && taskInfo.baseActivity.toShortString().contains(context.getPackageName() + "/")) {
                        am.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        isForeground = true;
                    }
                }
            }
        } else {
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            if (appTasks != null) {
                for (ActivityManager.AppTask appTask : appTasks) {
                    ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                    if (taskInfo != null && taskInfo.numActivities > 0) {
                        appTask.moveToFront();
                        isForeground = true;
                    }
                }
            }
        }
        return isForeground;
    }

    /**
     * 获取app内存大小,无需权限, 单位 KB
     * @param context
     * @return
     */
    public static int getAppRamUsage(Context context) {
        // Returns this process's dalvikPrivateDirty, which the doc gives in KB. It returns -1 in
        // three cases: the process list is null, this pid is not in the list, or a
        // RuntimeException is thrown.
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = activityManager.getRunningAppProcesses();
            if (null == runningAppProcessesList) {
                return -1;
            }
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) {
                if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                    int pid = runningAppProcessInfo.pid;
                    Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[] { pid });
                    return memoryInfo[0].dalvikPrivateDirty;
                }
            }
            return -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Returns the pair (available, total) in mebibytes, or null if a RuntimeException occurs.
     */
    public static Pair<Double, Double> getDeviceRamUsage(Context context) {
        try {
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // The division happens in long before the result is widened to double, so only whole
            // mebibytes remain. For example, 1,572,864 bytes gives 1.0.
            double availableMegs = mi.availMem / 1048576L;
            double totalMegs = mi.totalMem / 1048576L;
            return new Pair<>(availableMegs, totalMegs);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Runs "type su" through ShellUtils and returns true only when the exit code is 0, that is,
     * when the shell finds a command named su.
     */
    public static boolean isRoot() {
        ShellUtils.CommandResult commandResult = ShellUtils.exec("type su", false);
        return commandResult.exitCode == 0;
    }
}
