/*
 * Receives vendor push callbacks and forwards them to the AliasSession held in
 * HWPushInitHelper.notifier. toMessage turns clicks and pass-through payloads into PushMessage
 * objects, merging a notification id and the JSON data from the extras and the payload into one
 * string map. A new token is reported both as the alias and as a CommandResult.
 */
package com.evsafen.sdk.push.hwpush;

import android.content.Context;
import android.os.Bundle;

import com.garronix.push.CommandResult;
import com.garronix.push.PushMessage;
import com.huawei.hms.support.api.push.PushReceiver;
import com.evsafen.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 华为Push消息接收器<br/>
 *
 */
public class HWPushReceiver extends PushReceiver {
    public static final String TAG = "HWPushReceiver";

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);

        Logger.info(TAG, String.format(Locale.CHINA, "onEvent event: %s extras: %s", event.toString(),
                extras.toString()));

        // Every event is treated as a message click, and the message is built from the extras
        // alone, with no payload.
        PushMessage message = toMessage(extras, null);
        HWPushInitHelper.notifier.onMessageClicked(message);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msgBytes, Bundle extras) {
        Logger.info(TAG, String.format(Locale.CHINA, "onPushMsg msgBytes: %s extras: %s", msgBytes.length,
                extras.toString()));

        // The payload bytes become a string in the platform default charset and are merged after
        // the extras, so payload keys win when names clash.
        PushMessage message = toMessage(extras, new String(msgBytes));
        HWPushInitHelper.notifier.onMessageReceived(message);

        // Returns whatever the superclass returns, after notifier has already received the
        // message.
        return super.onPushMsg(context, msgBytes, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
        Logger.info(TAG, String.format(Locale.CHINA, "onPushState pushState: %s", pushState));
    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        Logger.info(TAG, String.format(Locale.CHINA, "onToken token: %s", token));

        HWPushInitHelper.notifier.onAliasResult(token);
        // The result's regId holds the type name HW_PUSH, while the token itself goes in the
        // key_regid extra.
        CommandResult rst = new CommandResult();
        rst.setRegId(HWPushInitHelper.TYPE);
        rst.putExtra("key_regid", token);
        HWPushInitHelper.notifier.onCommandResult(rst);
    }

    private PushMessage toMessage(Bundle extras, String msg) {

        PushMessage pushMessage = new PushMessage();

        // 汇总的msg数据
        final Map<String, String> map = new HashMap<>();
        if (extras != null) {
            // A missing or zero pushNotifyId counts as absent; it neither sets the notify id nor
            // adds a notifyId entry.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (notifyId != 0) {
                pushMessage.setNotifyId(notifyId);
                map.put("notifyId", notifyId + "");
            }
            assemble(map, extras.getString("pushMsg"));
        }

        // 透传消息中的参数
        assemble(map, msg);

        pushMessage.setExtra(map);
        // messageId comes from the merged map, so it is null unless one of the JSON sources
        // supplied that key.
        pushMessage.setMessageId(map.get("messageId"));

        return pushMessage;
    }


    /**
     * Adds every key of the JSON to map, with later calls overwriting earlier keys. A top-level
     * array of objects is tried first; e.g. [{"a":"1"},{"b":"2"}] yields a=1 and b=2. Otherwise
     * the text is parsed as a single object, and text that is neither is logged and ignored.
     * getString stores non-string values as their text.
     */
    private void assemble(Map<String, String> map, String msg) {
        if (msg == null || map == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(msg);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, jsonObject.getString(key));
                }
            }
        } catch (JSONException e) {
            Logger.info(TAG, "not json array", e);
            try {
                JSONObject jsonObject = new JSONObject(msg);
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e1) {
                Logger.info(TAG, "not json object", e1);
            }
        }
    }
}
