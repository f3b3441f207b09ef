/*
 * Controls the running app's process and tasks, and reports device and process facts. restartApp
 * and quitApp both log the current call stack through logCallStack, then end the process with
 * System.exit or killProcess after handing work to a service or to the system. relaunchApp,
 * bringAppToFront and openClearAllScreen only start or reorder activities. The remaining methods
 * are read-only queries: memory figures, a root check through a shell command, the launcher
 * activity name and the APK's modification time. Methods without a Context parameter obtain one
 * from ApplicationUtil.
 */
package com.evsafen.sdk.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evsafen.sdk.activity.ClearAllActivity;
import com.evsafen.sdk.errors.ThrowableStringifier;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AppLifecycleUtils {

    /**
     * The package name and the delay are passed to KillSelfService as extras, and the start
     * request is issued while the process is still alive, just before System.exit.
     */
    public static void restartApp(Context context, long delay) {
        logCallStack("restartApp");
        Intent intent = new Intent(context, KillSelfService.class);
        intent.putExtra("PackageName", context.getPackageName());
        intent.putExtra("Delayed", delay);
        context.startService(intent);
        System.exit(0);
    }

    public static void restartApp(Context context) {
        // Uses a default delay of 500, in whatever unit KillSelfService reads from the Delayed
        // extra.
        restartApp(context, 500L);
    }

    public static void quitApp(final Context context) {
        logCallStack("quitApp");
        // 将所有Activity从堆栈中清除，启动时不会再恢复App
        if (Build.VERSION.SDK_INT >= 21) {
            // The anonymous object lets @TargetApi(21) cover only the API 21 calls, getAppTasks
            // and finishAndRemoveTask.
            new Object() {
                @TargetApi(21)
                public void killTasks() {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();
                    for (ActivityManager.AppTask task : tasks) {
                        // Finishing and removing each of this app's tasks from recents means a
                        // later launch starts fresh instead of restoring an activity stack.
                        task.finishAndRemoveTask();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    am.killBackgroundProcesses(context.getPackageName());
                    System.exit(0);
                }
            }.killTasks();
        } else if (Build.VERSION.SDK_INT >= 11) {
            // This requires the package to have a launcher activity: getLaunchIntentForPackage
            // returns null otherwise, and the addFlags call that follows would throw.
            Intent intent =
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // CLEAR_TASK combined with NEW_TASK replaces the app's whole task with the launcher
            // activity, and EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            // 延迟杀进程
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }, 300);
        } else {
            // Below API 11 no task is cleared; the process is killed directly.
            android.os.Process.killProcess(android.os.Process.myPid());
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        }
    }

    /**
     * Builds a text block: a header with the thread's name, state and priority, then one indented
     * line per stack frame in the form class.method(file:line); the frames include logCallStack
     * itself above its caller. The text goes to both Logger.error and Logger.reportError. Any
     * Throwable thrown while building or logging is caught, so the diagnostic cannot propagate
     * into quitApp or restartApp.
     */
    private static void logCallStack(String tag) {
        try {
            StringBuilder sb = new StringBuilder();
            Thread thread = Thread.currentThread();
            sb.append("[Thread: ").append(thread.getName())
                    .append(" State:").append(thread.getState())
                    .append(" Priority:").append(thread.getPriority())
                    .append("]");

            for (StackTraceElement stackTraceElement : thread.getStackTrace()) {

                sb.append("\n    ").append(stackTraceElement.getClassName()).append(".")
                        .append(stackTraceElement.getMethodName()).append("(")
                        .append(stackTraceElement.getFileName()).append(":")
                        .append(stackTraceElement.getLineNumber()).append(")");
            }
            sb.append("\n");
            String text = sb.toString();
            Logger.error(tag, text);
            Logger.reportError(tag, text);
        } catch (Throwable e) {
            Logger.error(TAG, ThrowableStringifier.stringify(e));
        }
    }

    public static void relaunchApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Clearing the package leaves the intent targeting the launcher component alone.
        intent.setPackage(null);
        // setFlags replaces any flags already on the launch intent. NEW_TASK with CLEAR_TASK
        // finishes the existing task and starts the launcher activity as its new root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static boolean bringAppToFront(Context context) {

        boolean isAppWentToFront = false;
        ActivityManager javaClass = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Before API 23, running tasks are listed and filtered by package name. From API 23,
        // getAppTasks returns only this app's tasks, so no package check is needed.
        if (Build.VERSION.SDK_INT < 23) {
            List taskList = javaClass.getRunningTasks(Integer.MAX_VALUE);

            if (taskList != null) {
                for (ActivityManager.RunningTaskInfo task : (List<ActivityManager.RunningTaskInfo>) taskList) {
                    // toShortString renders the base component as {package/class}. For package
                    // com.a, the string {com.a/com.a.Main} contains "com.a/", while
                    // {com.ab/com.ab.Main} does not. Each matching task is moved forward in turn,
                    // so the last match ends up on top.
                    if (task.numActivities > 0 &&
                            task.baseActivity.toShortString().contains(context.getPackageName() + "/")) {
                        javaClass.moveTaskToFront(task.id, 1);
                        isAppWentToFront = true;
                    }
                }
            }

        } else {
            List<ActivityManager.AppTask> taskList = javaClass.getAppTasks();

            if (taskList != null) {
                for (ActivityManager.AppTask task : taskList) {
                    ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                    if (taskInfo != null && taskInfo.numActivities > 0) {
                        task.moveToFront();
                        isAppWentToFront = true;
                    }
                }
            }
        }
        // True when at least one task was moved; false when no task had activities.
        return isAppWentToFront;
    }

    public static int getProcessDalvikDirtyMemory(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            // The loop only confirms that this process is listed before its memory is queried by
            // pid.
            List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
            if (procList != null) {
                for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
                    if (procInfo.pid == android.os.Process.myPid()) {
                        int[] pids = new int[]{procInfo.pid};
                        android.os.Debug.MemoryInfo[] memInfo = activityManager
                                .getProcessMemoryInfo(pids);
                        return memInfo[0].dalvikPrivateDirty;
                    }
                }
            }
            // -1 signals that the list was null or this pid was not found; the catch returns the
            // same value when the query throws a RuntimeException.
            return -1;
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    public static Pair<Double, Double> getMemoryInfoMb(Context context) {
        try {
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            android.app.ActivityManager am = (android.app.ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(mi);
            // 0x100000 is 1,048,576 bytes per megabyte. The division is done on longs, so the
            // fraction is dropped before conversion to double: an availMem of 1,572,864 gives 1.0,
            // not 1.5.
            double availableMegs = mi.availMem / 0x100000L;
            double totalMegs = mi.totalMem / 0x100000L;
            // The first value is available memory and the second is total memory; null is returned
            // only when the system call threw a RuntimeException.
            return new Pair<Double, Double>(availableMegs, totalMegs);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Depends on ShellUtils.exec reporting the shell command's exit code in exitCode; any non-zero
     * code, including one from a failed command, counts as not rooted.
     */
    public static boolean isDeviceRooted() {
        // su 可被找到即视为已 root
        return ShellUtils.exec("type su", false).exitCode == 0;
    }

    /**
     * Queries every launcher activity the PackageManager resolves and sorts them by display label,
     * so when this app has several launcher entries, the one whose label sorts first is returned.
     * If none belongs to this package, package + ".SplashActivity" is returned (for example
     * com.a.SplashActivity) without checking that such an activity exists.
     */
    public static String getLauncherActivityName() {
        PackageManager pm = ApplicationUtil.getApplication().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ril = pm.queryIntentActivities(intent, 0);
        Collections.sort(ril, new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo ri : ril) {
            if (ri.activityInfo.packageName.equals(ApplicationUtil.getApplication().getPackageName())) {
                Logger.debug("my logs", "package and activity name = " + ri.activityInfo.packageName + "    " + ri.activityInfo.name);

                return ri.activityInfo.name;
            }
        }
        Logger.warn(TAG, "error to find launch activity");
        return ApplicationUtil.getApplication().getPackageName() + ".SplashActivity";

    }

    public static void openClearAllScreen() {
        Intent intent = new Intent(ApplicationUtil.getApplication(), ClearAllActivity.class);
        // NEW_TASK is needed because the start comes from the application context rather than an
        // activity; CLEAR_TOP finishes any activities above an existing ClearAllActivity in its
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationUtil.getApplication().startActivity(intent);
    }

    /**
     * sourceDir is the installed APK path. File.lastModified returns milliseconds since the epoch,
     * or 0 if the file cannot be read.
     */
    public static long getApkLastModified() {
        ApplicationInfo appInfo = ApplicationUtil.getContext().getApplicationInfo();
        File file = new File(appInfo.sourceDir);
        return file.lastModified();
    }

    /**
     * Used by the fallback in logCallStack and by the warning in getLauncherActivityName.
     */
    private static final String TAG = "ContentValues";
}
