/*
 * Starts server time syncing at startup. A main-thread task registers for foreground and
 * background changes, sends the first server time request unless one is already in flight, and
 * adds a log collector. That collector puts the formatted current estimate from
 * ServerTimeHolder.getServerTime2 into each log JSON.
 */
package com.evsafen.sdk.uelog;

import android.app.Application;

import com.evsafen.sdk.cutandroll.UeLogHelper;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.evsafen.standardwormpex.application.SyncInit;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeInitHelper {
    @SyncInit
    public static void initServerTime(Application application) {
        PerfTrace.postToMain(new Runnable() {
            @Override
            public void run() {
                ServerTimeRequester.getInstance().observeAppState();
                ServerTimeRequester.getInstance().requestIfIdle();
                UELogHelper.addCollector(new UELogHelper.LogCollector() {
                    @Override
                    public void collect(JSONObject jsonObject) {
                        try {
                            // If the put fails, the log simply goes out without a server_time
                            // field.
                            jsonObject.put("server_time", UeLogHelper.formatTime(ServerTimeHolder.getServerTime2()));
                        } catch (JSONException ignored) {
                        }
                    }
                });
            }
        }, "ServerTimeInitHelper");
    }
}
