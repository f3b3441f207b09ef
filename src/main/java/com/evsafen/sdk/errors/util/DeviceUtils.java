/*
 * Reads device and process facts through Android system services and one shell command: this
 * process's Dalvik private dirty memory, available and total RAM in megabytes, and whether an su
 * command can be found. The memory readers return -1 or null instead of throwing when a
 * RuntimeException occurs.
 */
package com.evsafen.sdk.errors.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Pair;

import com.evsafen.sdk.utils.ShellUtils;

import java.util.List;

public class DeviceUtils {

    /**
     * Get private dirty pages used only by this process.
     *
     * @param context {@link Context}
     * @return The actual usage of dirty pages in kb
     */
    public static int getDalvikPrivateDirty(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null process list, no entry matching this process id, or a RuntimeException all
            // give -1.
            final List<ActivityManager.RunningAppProcessInfo> activityManagers = am.getRunningAppProcesses();
            if (activityManagers == null) {
                return -1;
            }

            for(ActivityManager.RunningAppProcessInfo info:activityManagers){
                if (info.pid == android.os.Process.myPid()) {
                    // getProcessMemoryInfo returns one entry per pid passed in, so index 0 belongs
                    // to this process.
                    final int[] myMempid = new int[] { info.pid };
                    final Debug.MemoryInfo[] myMemoryInfo = am.getProcessMemoryInfo(myMempid);
                    return myMemoryInfo[0].dalvikPrivateDirty;
                }
            }
            return -1;
        } catch (final RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * @return  相关内存信息
     * <ul>
     * <li>Memory.first: 可用内存</li>
     * <li>Memory.second: 总内存</li>
     * </ul>
     */
    public static Pair<Double, Double> getMemoryMb(final Context context) {
        Pair<Double, Double> memory = null;
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(memInfo);
            // The division by 0x100000 (1,048,576) is done on longs before the cast, so partial
            // megabytes are dropped. For example, 3,670,016,000 bytes gives 3500.0.
            double availableMB = ((double)(memInfo.availMem / 0x100000L));
            double totalMB = ((double)(memInfo.totalMem / 0x100000L));
            memory = new Pair<>(availableMB, totalMB);
        } catch (final RuntimeException ignored) {
        }
        return memory;
    }

    public static boolean isRooted() {
        ShellUtils.CommandResult result = ShellUtils.exec("type su", false);
        // True only when 'type su' exits with code 0, which means the shell resolved an su
        // command.
        return result.exitCode == 0;
    }


}
