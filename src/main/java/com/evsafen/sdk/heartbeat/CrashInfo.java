/*
 * Hooks crash reporting into the heartbeat: before each request it attaches any crash data
 * CrashHandler returns under appCrashError, and after a successful response it asks CrashHandler
 * to delete its crash files.
 */
package com.evsafen.sdk.heartbeat;

import android.app.Application;
import android.util.Log;

import com.evsafen.sdk.errors.CrashHandler;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.Map;

import okhttp3.Response;

/**
 * 增加崩溃信息到心跳发送队列
 */

public class CrashInfo {
    void addCrashInfo() {
        HeartBeatExecutor.getInstance().addHeartBeatListener(new HeartBeatExecutor.OnHeartBeatObserver() {

            @Override
            public void onPreSendRequest(Map<String, String> stringMap) {
                Application app = ApplicationUtil.getApplication();
                String str = CrashHandler.getInstance().getCrashData(app);

                // A null result means the request goes out without the crash key.
                if (str != null) {
                    Log.e("CrashHandler", "Send crash log from heartbeat");
                    stringMap.put("appCrashError", str);
                }
            }

            @Override
            public void onConnectSuccess(Response response, Map<String, String> stringMap) {

                // A null or unsuccessful response leaves the crash files in place, so the same
                // data can be attached again on the next heartbeat.
                if (response != null && response.isSuccessful()) {
                    Application app = ApplicationUtil.getApplication();
                    Log.e("CrashHandler", "Request send success");

                    //如果当前的crash信息已上传到服务器 则删除文件
                    if (CrashHandler.getInstance().deleteCrashFiles(app)) {
                        Log.e("CrashHandler", "delete file success");
                    } else {
                        Log.e("CrashHandler", "delete file fail");
                    }

                } else {
                    Log.e("CrashHandler", "Request send failure: " + (response == null ? "null" : response.code()));
                }
            }
        });
    }
}
