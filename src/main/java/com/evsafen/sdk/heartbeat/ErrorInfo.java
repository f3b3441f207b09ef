/*
 * Collects error messages by key and sends them with each heartbeat, keeping whatever fails to
 * send. Callers add text through addErrorMsg, which merges it into the pending map under sLock.
 * Before a request the observer swaps the pending map with its own spare map and sends the spare's
 * contents, so errors added while the request is in flight land in the fresh map. A successful
 * response empties the spare map; a failure or an unsuccessful response merges its entries back
 * into the pending map.
 */
package com.evsafen.sdk.heartbeat;

import android.text.TextUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Response;

/**
 * 收集错误信息（不超过 1000 个字符）汇报给服务器
 * 格式为键 - 值对， addErrorMsg(String, String) 中明确: 键必须以 Error （大小写敏感）结尾
 */
public class ErrorInfo {
    /**
     * Pending messages; the observer swaps this reference, so it is read and written under sLock.
     */
    private Map<String, String> mErrorMsg = new HashMap<>();
    private static ErrorInfo sInstance = new ErrorInfo();

    private ErrorInfo() {
    }

    public static ErrorInfo getInstance() {
        return sInstance;
    }

    /**
     * Guards the pending map and the swap; Java monitors are reentrant, so the failure path can
     * call addErrorMsg while it already holds this lock.
     */
    private static final Object sLock = new Object();

    void addErrorInfo() {
        HeartBeatExecutor.getInstance().addHeartBeatListener(new HeartBeatExecutor.OnHeartBeatObserver() {
            // Holds the batch in flight between onPreSendRequest and the response callbacks; after
            // each outcome it is cleared and reused as the next empty pending map.
            private Map<String, String> mTempErrorMap = new HashMap<>();

            @Override
            public void onPreSendRequest(Map<String, String> stringMap) {
                synchronized (sLock) {
                    // With nothing pending the maps are not swapped, and nothing is added to the
                    // request.
                    if (!mErrorMsg.isEmpty()) {
                        Map<String, String> errTmp = mErrorMsg;
                        mErrorMsg = mTempErrorMap;
                        mTempErrorMap = errTmp;

                        stringMap.putAll(mTempErrorMap);
                    }
                }
            }

            @Override
            public void onConnectFailure(IOException e, Map<String, String> stringMap) {
                onSendErrorInfoFailure();
            }

            @Override
            public void onConnectSuccess(Response response, Map<String, String> stringMap) {
                //errorInfo
                if (response != null && response.isSuccessful()) {
                    // The batch was delivered, so it is dropped and the map is empty for the next
                    // swap.
                    mTempErrorMap.clear();
                } else {
                    onSendErrorInfoFailure();
                }
            }

            private void onSendErrorInfoFailure() {
                synchronized (sLock) {
                    Iterator<Map.Entry<String, String>> it = mTempErrorMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        // Re-added entries are appended to any message added under the same key
                        // during the request, under the same 1000-character cap.
                        addErrorMsg(entry.getKey(), entry.getValue());
                    }

                    mTempErrorMap.clear();
                }
            }
        });
    }

    /**
     * 内部控制错误信息的量不要超过1000字符, 超过后被舍弃
     * 目前info信息不关心丢失
     * @param key 标识为某种错误时, key 必须以 “Error” 结尾
     * @param msg 信息
     */
    public void addErrorMsg(String key, String msg) {
        addErrorMsg(key, msg, null, false);
    }

    public void addErrorMsg(String key, Exception e) {
        addErrorMsg(key, null, e, false);
    }

    public void addErrorMsg(String key, Exception e, boolean printTrackTrace) {
        addErrorMsg(key, null, e, printTrackTrace);
    }

    /**
     * 汇报错误信息, key 必须以“Error”结尾
     * 目前info信息不关心丢失
     * @param key 标识为某种错误时, key 必须以 “Error” 结尾
     * @param msg 信息
     */
    public void addErrorMsg(String key, String msg, Exception e, boolean printTrackTrace) {
        //key - value
        //key命名, 必须以"Error"结尾
        synchronized (sLock) {
            // These checks run only when Java assertions are enabled; otherwise an empty or
            // differently named key is stored as given.
            assert (!TextUtils.isEmpty(key));
            assert (key.endsWith("Error"));
            Writer writer = null;
            try {
                if (e != null) {
                    // With printTrackTrace the full stack trace text is used; otherwise only the
                    // exception message, which becomes the text "null" when absent.
                    if (printTrackTrace) {
                        writer = new StringWriter();
                        PrintWriter pw = new PrintWriter(writer);
                        //exception
                        e.printStackTrace(pw);
                        if (msg == null) {
                            msg = writer.toString();
                        } else {
                            msg = msg + ": " + "ErrorMsg: " + writer.toString();
                        }
                    } else {
                        //exception's error msg
                        if (msg == null) {
                            msg = "ErrorMsg: " + e.getMessage();
                        } else {
                            msg = msg + ": "  + e.getMessage();
                        }
                    }
                }

                // A message still null or empty here is dropped without touching the map.
                if (!TextUtils.isEmpty(msg)) {
                    // put returns the previous message for the key; if there was one, the entry is
                    // replaced by the old and new text joined by a newline.
                    String oldData = mErrorMsg.put(key, msg);
                    if (!TextUtils.isEmpty(oldData)) {
                        String newData = oldData + "\n" + msg;
                        // The cut keeps the start, so older text wins: e.g. a 900-character old
                        // entry, a newline and a 200-character message make 1101 characters, cut
                        // to 1000, which keeps only 99 characters of the new message. A first
                        // message for a key is stored without this cap.
                        if (newData.length() > 1000) {
                            newData = newData.substring(0, 1000);
                        }

                        mErrorMsg.put(key, newData);
                    }
                }
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
