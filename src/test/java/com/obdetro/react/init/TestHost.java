/*
 * Lets tests start activities and the app's start flow under Robolectric with no JS engine. launch
 * gives the activity manager a one-task list and then drives the activity through its lifecycle.
 * Each step is wrapped so that a failing looper task is printed and the looper is run again.
 * openPage builds on launch and polls for the page the launcher opens. endFlow clears the observer
 * and finishes the static current flow; tests call it after each run.
 */
package com.obdetro.react.init;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

/**
 * The host's part in the tests: the system's task list, the main looper with no JS engine, and
 * ending a start flow the engine never answers.
 */
public class TestHost {

    /**
     * The program's start: the launcher activity launched from the launcher intent, and the main
     * looper run until it opens a page (frames come as the clock is advanced: React Native's UI queue
     * asks for every next frame). Answers the page's intent, null if none was opened.
     */
    @SuppressWarnings("unchecked")
    public static Intent openPage(Intent launch) throws Exception {
        // With the choreographer paused, frames come only when idleFor moves the clock, so the
        // loop below decides how many run.
        ShadowChoreographer.setPaused(true);
        Activity splash = launch((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        Intent page = null;
        // Up to 600 rounds, each of 20 ms looper time and 50 ms of real time (about 30 seconds of
        // real time at most), give work on other threads time to post back.
        for (int i = 0; i < 600 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            page = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(50);
        }
        return page;
    }

    /** Launches the activity as the base of the app's running task. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return launch(activityClass, intent, true);
    }

    /** Launches the activity in the app's running task, at its root or above other pages. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent, boolean taskRoot) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // Code that checks isTaskRoot then sees the page either as the first in its task or as
        // above others.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        // The task list holds only this task, with the launched activity as its base, for code
        // that asks the activity manager what is running.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = controller.get().getTaskId();
        task.baseActivity = new ComponentName(app, activityClass);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // each step runs the main looper after it; a task failing there does not stop the launch
        run(controller::create);
        run(controller::start);
        run(() -> controller.postCreate(null));
        run(controller::resume);
        run(controller::visible);
        return controller.get();
    }

    /**
     * A failing step is printed and the looper is idled so the posts it left can run; the launch
     * then goes on with the next step.
     */
    private static void run(Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            System.out.println("main looper task failed: " + t);
            idle();
        }
    }

    /** Runs the main looper; a task failing for want of the JS engine is printed. */
    public static void idle() {
        // Each failed idle is printed and tried again, up to 20 times; the loop returns at the
        // first idle that completes.
        for (int i = 0; i < 20; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (Throwable t) {
                System.out.println("main looper task failed: " + t);
            }
        }
    }

    /** Ends the running start flow and launch, which wait for an engine that never answers here. */
    public static void endFlow() throws Exception {
        ReactInitObserver.cleanUp();
        // currentFlow is a private static field read through reflection; null means no flow is
        // running, otherwise finishing the flow ends its wait.
        Field current = ReactStartFlow.class.getDeclaredField("currentFlow");
        current.setAccessible(true);
        ReactStartFlow flow = (ReactStartFlow) current.get(null);
        if (flow != null) {
            flow.finishFlow();
        }
    }
}
