/*
 * Tracks the app's activities through one Application.ActivityLifecycleCallbacks object, which
 * must be registered with the Application before any state fills in. Two static collections are
 * shared: allActivities holds a record for each created activity, and activityStack keeps records
 * in navigation order with the most recently shown one on top. Creation pushes or revives records,
 * and a resume trims everything above the resumed activity. Saving instance state writes a
 * record's token into the bundle so a recreated activity can reclaim its record, and a finishing
 * destroy cuts the record out of the stack. Records hold weak references, so lookups may meet
 * cleared activities.
 */
package com.evsafen.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Android应用的Activity堆栈
 */

@SuppressLint("LongLogTag")
public class ActivityStackUtil {

    /**
     * Gates the assert statements and the stack dumps; the asserts still run only when Java
     * assertions are enabled.
     */
    private final static Boolean DEBUG = true;

    private static final String TOKEN_KEY = "ActivityStackToken";

    /**
     * Next token to hand out; tokens start at 1 and grow, so the -1 default read from a bundle
     * without a token matches no record.
     */
    private static int tokenCounter = 1;

    /**
     * Records in navigation order: index 0 is the bottom, and the last one pushed is the top that
     * getTopActivity returns.
     */
    private static Stack<ActivityStackUtil.ActivityRecord> activityStack = new Stack<>();
    /**
     * Records of created activities, searched by findRecord when instance state is saved; entries
     * leave only in onActivityDestroyed.
     */
    private static List<ActivityStackUtil.ActivityRecord> allActivities = new ArrayList<>();

    /**
     * 调试函数
     */
    private static void dumpStack(String msg) {
        Logger.verbose("\u86e4?", "----------------" + msg + "-----------------");

        // Prints from the top of the stack down to the bottom.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Logger.verbose("\u86e4?", "| " + activityStack.get(i).activityClass);
        }

        Logger.verbose("\u86e4?", "---------------------------------");
    }

    /**
     * 获取栈顶Activity（堆栈中最后一个压入的）
     */
    public static Activity getTopActivity() {
        Activity topActivity;
        if (activityStack.isEmpty()) {
            topActivity = null;
        } else {
            ActivityRecord record = activityStack.peek();
            // A record can outlive its activity because of the weak reference, so null comes back
            // then as well as for an empty stack.
            topActivity = record != null ? record.getActivity() : null;
        }
        return topActivity;
    }

    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    // An activity whose task isn't found among the running tasks is recorded in
                    // allActivities only and never pushed.
                    if (!isActivityRunning(activity)) {
                        allActivities.add(new ActivityRecord(activity));
                    } else {
                        ActivityRecord record = null;

                        // Token written by onActivitySaveInstanceState; a fresh launch has no
                        // bundle and uses -1.
                        int token = bundle != null ? bundle.getInt(TOKEN_KEY, -1) : -1;
                        // Only records still on the stack can be revived by token.
                        record = findRecordByToken(token);

                        if (record == null) {
                            if (DEBUG) {
                                assert activity != null;
                                assert activityStack != null;
                            }

                            record = new ActivityRecord(activity);

                            // push
                            activityStack.push(record);
                            allActivities.add(record);
                        } else {
                            // 已有记录的Activity被重建, 更新弱引用并移到栈顶
                            activityStack.remove(record);

                            // The record keeps its token and class but now points at the new
                            // instance, since the old instance is gone after recreation.
                            record.activityRef = new WeakReference<>(activity);

                            activityStack.push(record);
                            allActivities.add(record);
                        }

                        if (DEBUG) {
                            dumpStack("created");
                        }
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (!isActivityRunning(activity)) {
                        return;
                    }

                    if (DEBUG) {
                        assert activity != null;
                        assert activityStack != null;
                        assert !activityStack.isEmpty();
                    }

                    // Pop the records above the resumed activity so that it ends up on top
                    while (!activityStack.isEmpty()) {
                        // For stack A,B,C with C on top, resuming B pops C, then pops B, finds the
                        // match and pushes B back, leaving A,B. If the activity has no record on
                        // the stack, every record is popped and the stack ends empty.
                        ActivityRecord record = activityStack.pop();
                        if (record.getActivity() == activity) {
                            activityStack.push(record);
                            break;
                        }
                    }

                    if (DEBUG) {
                        dumpStack("resumed");
                    }

                    // Compares the stack depth with the first running task's activity count;
                    // getRunningActivityCount gives -1 when no task is reported, which never
                    // equals a size, and only a warning is logged.
                    int ownSize = activityStack.size();
                    int stackSize = getRunningActivityCount();
                    if (ownSize != stackSize) {
                        Logger.warn("ActivityStackUtil", String.format(Locale.CHINA, "own %d != %d", ownSize, stackSize));
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @SuppressLint("LongLogTag")
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // Looks in allActivities, so activities kept off the stack can still save a
                    // token.
                    ActivityRecord record = findRecord(activity);
                    if (record != null) {
                        outState.putInt(TOKEN_KEY, record.token);
                    }
                }

                @SuppressLint("LongLogTag")
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Drops only the first record that points at this activity.
                    for (int i = 0; i < allActivities.size(); i++) {
                        if (allActivities.get(i).getActivity() == activity) {
                            allActivities.remove(i);
                            break;
                        }
                    }

                    // Only a finishing destroy changes the stack; a destroy for recreation keeps
                    // the record so the saved token can find it again.
                    if (activity.isFinishing()) {
                        // Activity执行了finish，需要从堆栈中删除
                        Stack<ActivityRecord> temp = new Stack<>();

                        // Pops down to the activity's record and discards it, holding the records
                        // above it in temp; for A,B,C with C on top, destroying B leaves C in temp
                        // and the loop below restores A,C. If no record matches, the whole stack
                        // passes through temp and returns unchanged.
                        while (!activityStack.isEmpty()) {
                            ActivityRecord cur = activityStack.pop();

                            if (activity == cur.getActivity()) {
                                break;
                            }

                            temp.push(cur);
                        }

                        while (!temp.isEmpty()) {
                            activityStack.push(temp.pop());
                        }

                        if (DEBUG) {
                            dumpStack("destroyed");
                        }
                    }
                }
            };

    /**
     * Same-package access only; ActivityLifecycleProvider republishes it.
     */
    protected static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * 获取Activity堆栈中各Activity的类
     */
    public static List<Class<? extends Activity>> getActivityClasses() {
        List<Class<? extends Activity>> ret = new ArrayList<>();
        // Iterates bottom to top, so the last class belongs to the top activity.
        for (ActivityRecord record : activityStack) {
            ret.add(record.activityClass);
        }
        return ret;
    }

    public static ActivityStackUtil.ActivityRecord findRecord(Activity activity) {
        // Compares by identity against each record's weak reference and returns null when no
        // record references this instance.
        for (ActivityStackUtil.ActivityRecord record : allActivities) {
            if (record.getActivity() == activity) {
                return record;
            }
        }
        return null;
    }

    public static ActivityRecord findRecordByToken(int token) {
        // Searches the stack only, not allActivities.
        for (ActivityStackUtil.ActivityRecord record : activityStack) {
            if (record.token == token) {
                return record;
            }
        }
        return null;
    }

    public static List<ActivityStackUtil.ActivityRecord> getStackSnapshot() {
        // A copy in bottom-to-top order, so later stack changes don't reach the caller's list.
        return new ArrayList<>(activityStack);
    }

    public static int getTokenCounter() {
        return tokenCounter;
    }

    /**
     * Ties an activity instance to a token that stays fixed across recreation; the class is
     * captured at construction so it stays readable after the weak reference clears.
     */
    public static class ActivityRecord {
        private WeakReference<? extends Activity> activityRef;
        public final int token;
        public final Class<? extends Activity> activityClass;

        @SuppressWarnings("unchecked")
        public ActivityRecord(Activity activity) {
            this.activityClass = (Class<? extends Activity>) activity.getClass();
            this.activityRef = new WeakReference<>(activity);

            // Post-increment: the first record gets 1 and the counter moves on to 2.
            this.token = tokenCounter++;
        }

        public Activity getActivity() {
            return activityRef.get();
        }
    }

    public static boolean isActivityRunning(Activity activity) {
        // Returns true at the first running task whose id equals the activity's task id and whose
        // base activity belongs to the activity's package, and false once the list runs out.
        int taskId = activity.getTaskId();

        ActivityManager mActivityManager =
                (ActivityManager)
                        activity.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningTaskInfo> iterator = taskList.iterator();

        String topActivityClassName;
        ActivityManager.RunningTaskInfo task;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            task = iterator.next();

            // Despite the variable name, this holds the base activity's package name, which is
            // what the loop condition compares.
            topActivityClassName = task.baseActivity.getPackageName();
        }
        while (!activity.getPackageName().equals(topActivityClassName) || taskId != task.id);

        return true;
    }

    private static int getRunningActivityCount() {
        ActivityManager activityManager = (ActivityManager) ApplicationUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
        if (taskList == null || taskList.size() == 0) {
            return -1;
        }

        // Counts the activities of the first task in the list only.
        return taskList.get(0).numActivities;
    }
}
