/*
 * Runs annotated Application init methods, but only in the main process. Methods found for
 * SyncInit run inline inside onCreate. AsyncInit methods are handed to PerfTrace.postToMain one at
 * a time, and each run posts the next. Every run goes through invoke, which records the task's
 * name and its start and end times in arrays sized to both lists combined, read back through the
 * two getters.
 */
package com.evsafen.standardwormpex.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.evsafen.standardwormpex.annotation.AnnotationFinder;
import com.evsafen.standardwormpex.annotation.AsyncInitRegistry;
import com.evsafen.standardwormpex.annotation.InitTask;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 继承该类并声明@{@link AsyncInit}或@{@link SyncInit},支持App启动自动调用的能力
 * 注意: 添加initTask的方法需要为 public void fun(Application context)
 */
public class StandardEvsafenApplication extends Application {

    /**
     * One row per task in the order the tasks run: [0] is the start and [1] the end of
     * SystemClock.elapsedRealtime().
     */
    private long[][] times;
    private String[] names;
    /**
     * Next free row in times and names, shared by sync and async tasks.
     */
    private AtomicInteger counter;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PerfTrace.enableAppTracing();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A null process name also counts as non-main; the arrays then stay null and the getters
        // return null.
        if (!isMainProcess(this)) {
            // 只在主进程中执行初始化
            return;
        }
        AsyncInitRegistry.init();
        final List<InitTask<Object>> asyncTasks = AnnotationFinder.getProvidedMethods(AsyncInit.class);
        final List<InitTask<Object>> syncTasks = AnnotationFinder.getProvidedMethods(SyncInit.class);
        int size = 0;
        if (asyncTasks != null) {
            size += asyncTasks.size();
        }
        if (syncTasks != null) {
            size += syncTasks.size();
        }
        // Sized to both lists, e.g. 3 async plus 2 sync gives 5 rows, so each invoke call gets its
        // own row.
        times = new long[size][2];
        names = new String[size];
        counter = new AtomicInteger(0);
        if (asyncTasks != null) {
            if (asyncTasks.size() > 0)
                PerfTrace.postToMain(new Runnable() {
                    // Kept across re-posts of this same Runnable, so async tasks run in list
                    // order, one task per post, until index reaches the list size.
                    int index = 0;

                    @Override
                    public void run() {
                        invoke(asyncTasks.get(index++));
                        if (index < asyncTasks.size()) {
                            PerfTrace.postToMain(this, getName(asyncTasks.get(index)));
                        }
                    }
                }, getName(asyncTasks.get(0)));
        }
        if (syncTasks != null) {
            // 同步的任务在调用的主线程中执行
            for (int i = 0; i < syncTasks.size(); i++) {
                InitTask<Object> task = syncTasks.get(i);
                PerfTrace.beginTrace(getName(task));
                invoke(task);
                PerfTrace.endTrace();
            }
        }
    }

    /**
     * 取'('之前最后两个'.'之间的部分, 找不到时返回完整字符串
     */
    private String getName(InitTask task) {
        String taskStr = task.toString();
        // Keeps the last two '.' positions before the first '('; e.g. "a.B.c(x)" gives prevPoint 1
        // and lastPoint 3, returning "B".
        int lastPoint = -1;
        int prevPoint = -1;
        for (int i = 0; i < taskStr.length(); i++) {
            char c = taskStr.charAt(i);
            if (c == '.') {
                prevPoint = lastPoint;
                lastPoint = i;
            }
            if (c == '(') {
                break;
            }
        }
        // With fewer than two dots before '(', prevPoint stays -1 and the full string is returned.
        if (prevPoint < 0 || lastPoint < 0)
            return taskStr;
        return taskStr.substring(prevPoint + 1, lastPoint);
    }

    private void invoke(InitTask<Object> task) {
        // getAndIncrement gives each call a distinct row.
        int index = counter.getAndIncrement();
        names[index] = task.toString();
        times[index][0] = SystemClock.elapsedRealtime();
        // If the task throws, its end time stays 0.
        task.invoke(this);
        times[index][1] = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the live array; async rows fill in only as their posts run.
     */
    public long[][] getOnApplicationCreateAnnotationTimes() {
        return times;
    }

    public String[] getOnApplicationCreateAnnotationNames() {
        return names;
    }

    /**
     * 当进程是主进程时返回true, 子进程则返回false
     *
     * @return 是否为主进程
     */
    private static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        return context.getPackageName().equals(processName);
    }

    /**
     * 当拿不到ActivityManager里的processName时返回null
     *
     * @param context Context
     * @return 进程
     */
    private static String getProcessName(Context context) {
        // Matches this pid against the running processes; a null list or no match yields null.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : infos) {
                if (appProcess.pid == android.os.Process.myPid() && appProcess.processName != null) {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }
}
