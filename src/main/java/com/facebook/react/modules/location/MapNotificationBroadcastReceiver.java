/*
 * Brings this app's tasks to the foreground when a broadcast with action "action.<package name>"
 * arrives, the filter LocationManager registers it with. Below API 23 it scans running tasks and
 * moves those whose base activity belongs to this package; from 23 on it moves each of the app's
 * own tasks that holds at least one activity.
 */
package com.facebook.react.modules.location;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evsafen.sdk.core.StringUtils;

import java.util.List;

public class MapNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // nullToEmpty keeps the equals check from failing on a broadcast that carries no action.
        String action = StringUtils.nullToEmpty(intent.getAction());
        String myAction = "action." + context.getPackageName();
        if (action.equals(myAction)) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT < 23) {
                List<RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);

                if (taskList != null) {
                    for (RunningTaskInfo task : taskList) {
                        // toShortString gives "{package/class}", so matching "package/" limits
                        // this to the app's own activities.
                        if (task.numActivities > 0 && task.baseActivity.toShortString().contains(context.getPackageName() + "/")) {
                            am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        }
                    }
                }
            } else {
                // getAppTasks returns only this app's tasks, so no package check is needed here.
                List<AppTask> tasks = am.getAppTasks();
                if (tasks != null) {
                    for (AppTask task : tasks) {
                        RecentTaskInfo taskInfo = task.getTaskInfo();
                        if (taskInfo != null && taskInfo.numActivities > 0) {
                            // Exceptions from moveToFront are swallowed so one failing task does
                            // not stop the rest.
                            try {
                                task.moveToFront();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }
}
