/*
 * Stand-in for the iFlytek speech SDK's DebugLog: log(String) writes a debug line.
 */
package com.iflytek.cloud.thirdparty;

import android.util.Log;

public class DebugLog {
    public static void log(String msg) {
        Log.d("MscSpeechLog", msg);
    }
}
