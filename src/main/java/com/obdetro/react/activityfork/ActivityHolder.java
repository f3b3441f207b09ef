/*
 * Hands out Activity classes for React components from two fixed pools of numbered subclasses,
 * loaded by name: ReactActivity1 to 20, and TransparentReactActivity1 to 5. Each handed-out class
 * is recorded with its component name, so getActivityName can map the running class back to the
 * component. The lifecycle callbacks, installed by register, move a finishing activity's class
 * from the in-use stack to a recycled stack, and the getters reuse recycled classes before loading
 * new ones. All stack changes synchronize on the single holder instance.
 */
package com.obdetro.react.activityfork;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.TransparentReactActivity;
import com.evsafen.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class ActivityHolder {

    private static final String TAG = "ActivityHolder";

    private static ActivityHolder instance = new ActivityHolder();

    /**
     * Classes currently handed out; a class is in at most one of this stack and
     * recycledActivityStack, because it only moves between them by remove-then-push or
     * pop-then-push.
     */
    private Stack<Class<? extends ReactActivity>> activityStack = new Stack<>();

    private Stack<Class<? extends ReactActivity>> recycledActivityStack = new Stack<>();

    private Stack<Class<? extends ReactActivity>> transparentActivityStack = new Stack<>();

    private Stack<Class<? extends ReactActivity>> recycledTransparentActivityStack = new Stack<>();

    /**
     * Latest component name per class; overwritten on reuse and never removed, so a recycled class
     * still maps to its last component.
     */
    private Map<Class<? extends ReactActivity>, String> activityClassNames = new HashMap<>();

    /**
     * Random per holder, and the single holder is made when the class loads, so this differs on
     * each process start.
     */
    private String sessionKey = UUID.randomUUID().toString();

    /**
     * Suffix of the next class to load; values 1 to 20 are loaded, and a request when it is 21 and
     * nothing is recycled throws.
     */
    private int nextActivityIndex = 1;

    private int nextTransparentActivityIndex = 1;

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        return instance;
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
    }

    public Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Every saved state gets an entry keyed by this process's random session key.
                outState.putString(sessionKey, "");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // 结束的Activity类放回回收栈，供后续复用
                if (activity instanceof ReactActivity) {
                    // Only finishing activities free their class; a destroy where isFinishing is
                    // false leaves the class counted as in use.
                    if (activity.isFinishing()) {
                        // Same lock as the synchronized getters, so a class cannot be recycled and
                        // handed out at once.
                        synchronized (ActivityHolder.this) {
                            Class<? extends Activity> clazz = activity.getClass();
                            if (activity instanceof TransparentReactActivity) {
                                // remove returns false for a class not handed out by this holder,
                                // and then nothing is pushed.
                                if (transparentActivityStack.remove(clazz)) {
                                    Logger.info(TAG, "Recycle TransparentReactActivity " + clazz.getName());
                                    recycledTransparentActivityStack.push((Class<? extends ReactActivity>) clazz);
                                }
                            } else {
                                if (activityStack.remove(clazz)) {
                                    Logger.info(TAG, "Recycle activity " + clazz.getName());
                                    recycledActivityStack.push((Class<? extends ReactActivity>) clazz);
                                }
                            }
                        }
                    }
                }
            }
        };
    }


    /**
     * Freed classes are reused last-in first-out before any new class is loaded. Example:
     * ReactActivity1 and 2 in use, 1 finishes; the next call returns ReactActivity1 again instead
     * of loading ReactActivity3.
     */
    public synchronized Class<? extends ReactActivity> getEmptyActivityClass2(String componentName) {
        Class<? extends ReactActivity> clazz = null;
        if (!recycledActivityStack.isEmpty()) {
            clazz = recycledActivityStack.pop();
            activityClassNames.put(clazz, componentName);
            activityStack.push(clazz);
            Logger.info(TAG, "getEmptyActivityClass() free activity" + clazz.getName());
        } else {
            // With all 20 classes in use and none recycled, the 21st request throws.
            if (nextActivityIndex > 20) {
                throw new RuntimeException("Activity stack used up!");
            }
            try {
                // The index forms the class name, e.g. index 3 loads
                // com.obdetro.react.activityfork.ReactActivity3.
                clazz = (Class<? extends ReactActivity>) Class.forName(String.format("com.obdetro.react.activityfork.ReactActivity%d", nextActivityIndex++));
                activityClassNames.put(clazz, componentName);
                activityStack.push(clazz);
                Logger.info(TAG, "getEmptyActivityClass() new activity" + clazz.getName());
            } catch (ClassNotFoundException e) {
            }
        }
        return clazz;
    }


    /**
     * Same scheme as getEmptyActivityClass2, with its own stacks and only five slots.
     */
    public synchronized Class<? extends ReactActivity> getTransparentActivityClass2(String componentName) {
        Class<? extends ReactActivity> clazz = null;
        if (!recycledTransparentActivityStack.isEmpty()) {
            clazz = recycledTransparentActivityStack.pop();
            activityClassNames.put(clazz, componentName);
            transparentActivityStack.push(clazz);
            Logger.info(TAG, "getTransparentActivityClass() free activity" + clazz.getName());
        } else {
            if (nextTransparentActivityIndex > 5) {
                throw new RuntimeException("Transparent Activity stack used up!");
            }
            try {
                clazz = (Class<? extends ReactActivity>) Class.forName(String.format("com.obdetro.react.activityfork.TransparentReactActivity%d", nextTransparentActivityIndex++));
                activityClassNames.put(clazz, componentName);
                transparentActivityStack.push(clazz);
                Logger.info(TAG, "getTransparentActivityClass() new activity" + clazz.getName());
            } catch (ClassNotFoundException e) {
            }
        }
        return clazz;
    }

    /**
     * Null for a class this holder never handed out.
     */
    public String getActivityName(Class<? extends ReactActivity> clazz) {
        return activityClassNames.get(clazz);
    }
}
