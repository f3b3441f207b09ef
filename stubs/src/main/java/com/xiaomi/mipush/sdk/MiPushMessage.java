/*
 * Stand-in for the Xiaomi push SDK's MiPushMessage: one push message as the push service hands it to
 * PushMessageReceiver. It is read from the extras of the service's broadcast (see
 * PushMessageReceiver), so a message "arrives" when something sends that broadcast.
 */
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String messageId;
    private int messageType;
    private String content;
    private String alias;
    private String title;
    private String description;
    private String category;
    private int notifyType;
    private int notifyId;
    private boolean notified;
    private boolean arrivedMessage;
    private HashMap<String, String> extra = new HashMap<>();

    MiPushMessage() {
    }

    /** Reads the fields from the broadcast's extras; missing ones stay null, 0 or false. */
    @SuppressWarnings("unchecked")
    static MiPushMessage fromBundle(Bundle b) {
        MiPushMessage m = new MiPushMessage();
        if (b == null) {
            return m;
        }
        m.messageId = b.getString("messageId");
        m.messageType = b.getInt("messageType");
        m.content = b.getString("content");
        m.alias = b.getString("alias");
        m.title = b.getString("title");
        m.description = b.getString("description");
        m.category = b.getString("category");
        m.notifyType = b.getInt("notifyType");
        m.notifyId = b.getInt("notifyId");
        m.notified = b.getBoolean("notified");
        m.arrivedMessage = b.getBoolean("arrivedMessage");
        Object extra = b.getSerializable("extra");
        if (extra instanceof Map) {
            m.extra.putAll((Map<String, String>) extra);
        }
        return m;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public String getAlias() {
        return alias;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isArrivedMessage() {
        return arrivedMessage;
    }

    /** Never null: a message without extras has an empty map. */
    public Map<String, String> getExtra() {
        return extra;
    }
}
