package com.evsafen.sdk.heartbeat;

import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心跳应答中的远程指令：应答为含"command"的JSON时，把指令记入UE日志。
 */
public class RemoteCommander {
    private static final String TAG = "RemoteCommander";

    void addRemoteCommand() {
        HeartBeatExecutor.getInstance().addHeartBeatListener(new HeartBeatExecutor.OnHeartBeatObserver() {
            @Override
            public void onConnectSuccess(Response response, Map<String, String> resultMap) {
                if (response == null || !response.isSuccessful()) {
                    return;
                }
                try {
                    String command = new JSONObject(response.peekBody(64 * 1024).string()).optString("command");
                    if (!command.isEmpty()) {
                        Logger.reportError(TAG, command);
                    }
                } catch (IOException | JSONException ignored) {
                    // 应答不是JSON：没有指令
                }
            }
        });
    }
}
