/*
 * Tracks the app's activity back stack as a stack of classes, driven by one lifecycle callback
 * object. A fresh creation pushes the class. A later start that had no fresh creation pops down to
 * that class, so the stack follows back navigation. The isNewActivity flag links each
 * onActivityCreated to the onActivityStarted that follows it. The most recently resumed activity
 * is also held weakly for callers that need a current Activity.
 */
package com.obdetro.react.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class ActivityStackUtil {

    /**
     * 调试开关
     */
    private static final Boolean STACK_DEBUG = false;

    /**
     * activity栈
     */
    private static Stack<Class<? extends Activity>> mClassStack = new Stack<>();

    /**
     * 是否新创建的 activity
     */
    private static boolean isNewActivity = false;

    /**
     * 保存状态时写入 Bundle 的标记
     */
    private static final String ACTIVITY_STACK_BUNDLE_TOKEN = "ActivityStackToken";

    /**
     * activity生命周期回调
     */
    private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // A non-null state means recreation, so the class is not pushed again; its following
            // start goes through the back-navigation path instead.
            if (savedInstanceState == null) {
                // Set only here and cleared by the next start, so that one start does not trim the
                // stack.
                isNewActivity = true;
                ActivityStackUtil.handleCreateNewActivity(activity.getClass());
            }
        }

        public void onActivityStarted(Activity activity) {
            if (!isNewActivity) {
                ActivityStackUtil.handleBackToActivity(activity.getClass());
            }
            isNewActivity = false;
        }

        public void onActivityResumed(Activity activity) {
            sTopActivity = new WeakReference<>(activity);
        }

        public void onActivityPaused(Activity activity) {

        }

        public void onActivityStopped(Activity activity) {

        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Writes a marker entry into the saved state of every activity.
            outState.putInt(ACTIVITY_STACK_BUNDLE_TOKEN, 0);
        }

        public void onActivityDestroyed(Activity activity) {

        }
    };

    private static void handleCreateNewActivity(Class<? extends Activity> launchingActivityClip) {
        if (STACK_DEBUG) {
            assert launchingActivityClip != null;
            assert mClassStack != null;
        }
        // The top is the most recent class; the same class may be pushed more than once.
        mClassStack.push(launchingActivityClip);
        if (STACK_DEBUG) {
            showActivityStack();
        }
    }

    private static void handleBackToActivity(Class<? extends Activity> activityClip) {
        if (STACK_DEBUG) {
            assert activityClip != null;
            assert mClassStack != null;
            assert !mClassStack.isEmpty();
            assert mClassStack.contains(activityClip);
        }
        // Pops until the class is found by identity and pushes it back. Example: [A, B, C] then a
        // start of A gives [A]; a class not on the stack empties it completely.
        while (!mClassStack.isEmpty()) {
            Class<? extends Activity> act = mClassStack.pop();
            if (act == activityClip) {
                mClassStack.push(act);
                break;
            }
        }
        if (STACK_DEBUG) {
            showActivityStack();
        }
    }

    private static void showActivityStack() {
        Log.d("蛤?", "---------------------------------");
        // Prints from the top of the stack down.
        for (int i = mClassStack.size() - 1; i >= 0; i--) {
            Log.d("蛤?", "| " + mClassStack.get(i).getSimpleName());
        }
        Log.d("蛤?", "---------------------------------");
    }


    /**
     * Weak so a finished activity can be collected; getCurrentTopActivity then returns null, as it
     * does before any resume.
     */
    private static WeakReference<Activity> sTopActivity;

    public static Activity getCurrentTopActivity() {
        if (sTopActivity != null) {
            return sTopActivity.get();
        }
        return null;
    }

    protected static Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return activityLifecycleCallbacks;
    }

    public static List<Class<? extends Activity>> getActivityList() {
        // Read-only live view that reflects later pushes and pops; use the snapshot for a stable
        // copy.
        return Collections.unmodifiableList(mClassStack);
    }

    public static List<Class<? extends Activity>> getActivityListSnapshot() {
        return new ArrayList<>(mClassStack);
    }

}
