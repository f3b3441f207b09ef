/*
 * Identifies the process this code runs in. The name checks match the own pid against
 * ActivityManager's list of running app processes. readProcessCmdline reads a process's command
 * line straight from /proc.
 */
package com.evsafen.sdk.errors.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ProcessUtils {
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        // A null process list gives false.
        if (processInfos != null) {
            Iterator iterator = processInfos.iterator();

            ActivityManager.RunningAppProcessInfo info;
            // Scans until it finds an entry with both the own pid and a name equal to the package
            // name. That is true only in the default process, whose name is the package name.
            // Running out of entries gives false.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                info = (ActivityManager.RunningAppProcessInfo)iterator.next();
            } while(info.pid != myPid || !mainProcessName.equals(info.processName));

            return true;
        } else {
            return false;
        }
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        int myPid = android.os.Process.myPid();
        if (processInfos != null) {
            Iterator iterator = processInfos.iterator();
            ActivityManager.RunningAppProcessInfo info;
            while(iterator.hasNext()) {
                info = (ActivityManager.RunningAppProcessInfo)iterator.next();
                if (info.pid == myPid) {
                    return info.processName;
                }
            }
        }
        // "" when the own pid is not in the list or the list is null.
        return "";
    }

    public static  String readProcessCmdline(int pid) {
        BufferedReader reader= null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid +"/cmdline"));
            // cmdline is NUL-separated with no newline, so readLine returns the whole content. An
            // empty file gives null.
            String ret = reader.readLine();
            if(!TextUtils.isEmpty(ret)) {
                // trim also strips the trailing NUL, since it removes all characters at or below a
                // space.
                ret = ret.trim();
            }
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
        }finally {
            if(reader !=null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a failure, such as a missing /proc entry for a process that has
        // ended.
        return null;
    }
}
