/*
 * Reports a monitor inconsistency by throwing a RuntimeException when throwOnError is set, else by
 * logging it as an error.
 */
package com.evsafen.threadmonitor;

import android.util.Log;

public class MonitorLog {
    static void log(String msg, boolean throwOnError){
        if (throwOnError){
            throw new RuntimeException(msg);
        }else{
            Log.e(ThreadMonitor.TAG,msg);
        }
    }
}
