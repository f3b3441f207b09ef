/*
 * Holds one push message and converts it to and from an Android Bundle. toBundle always writes
 * messageId, content and the int and boolean fields, but other strings only when non-empty, so
 * fromBundle reads those back as null. A missing int key reads as 0 and a missing boolean as
 * false. toString renders the fields for logging.
 */
package com.garronix.push;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {
    private int messageType;
    private String messageId;
    private String content;
    private String alias;
    private String topic;
    private String userAccount;

    private String title;
    private String description;
    private String category;
    /**
     * Int fields come back as 0 from fromBundle when their key is missing.
     */
    private int passThrough;
    private int notifyType;
    private int notifyId;
    private boolean notified;
    /**
     * Neither toBundle nor toString writes it, so a bundle round trip resets it to false.
     */
    private boolean processed = false;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }


    public int getPassThrough() {
        return passThrough;
    }

    public void setPassThrough(int passThrough) {
        this.passThrough = passThrough;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /**
     * Always a non-null map here; fromBundle copies whatever entries the bundle holds into it, and
     * leaves it empty when there are none.
     */
    private HashMap<String, String> extra = new HashMap<String, String>();

    /**
     * Returns the message's own map, not a copy; edits through it change this message.
     */
    public Map<String, String> getExtra() {
        return extra;
    }

    /**
     * Copies entries into the existing map; null just clears it. Passing this message's own
     * getExtra() clears it first, so it ends empty.
     */
    public void setExtra(Map<String, String> extra) {
        this.extra.clear();
        if (extra != null) {
            this.extra.putAll(extra);
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("messageId", messageId);
        bundle.putInt("passThrough", passThrough);
        bundle.putInt("messageType", messageType);
        // An empty alias is skipped, so "" in gives null out after fromBundle; every guarded
        // string below behaves the same.
        if (!TextUtils.isEmpty(alias)) {
            bundle.putString("alias", alias);
        }
        if (!TextUtils.isEmpty(userAccount)) {
            bundle.putString("user_account", userAccount);
        }
        if (!TextUtils.isEmpty(topic)) {
            bundle.putString("topic", topic);
        }
        // Written even when null; fromBundle then returns null for it.
        bundle.putString("content", content);
        if (!TextUtils.isEmpty(description)) {
            bundle.putString("description", description);
        }

        if (!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }
        bundle.putBoolean("isNotified", notified);
        bundle.putInt("notifyId", notifyId);
        bundle.putInt("notifyType", notifyType);
        if (!TextUtils.isEmpty(category)) {
            bundle.putString("category", category);
        }
        if (extra != null) {
            // Stored as a HashMap so fromBundle can cast it back.
            bundle.putSerializable("extra", extra);
        }
        return bundle;
    }

    /**
     * The bundle must be non-null; absent keys read as null for strings, 0 for ints and false for
     * isNotified.
     */
    public static PushMessage fromBundle(Bundle bundle) {
        PushMessage message = new PushMessage();
        // Keys must match those toBundle writes, including "user_account" and "isNotified" for
        // userAccount and notified.
        message.messageId = bundle.getString("messageId");
        message.messageType = bundle.getInt("messageType");
        message.passThrough = bundle.getInt("passThrough");
        message.alias = bundle.getString("alias");
        message.userAccount = bundle.getString("user_account");
        message.topic = bundle.getString("topic");
        message.content = bundle.getString("content");
        message.description = bundle.getString("description");
        message.title = bundle.getString("title");
        message.notified = bundle.getBoolean("isNotified");
        message.notifyId = bundle.getInt("notifyId");
        message.notifyType = bundle.getInt("notifyType");
        message.category = bundle.getString("category");
        // Leaves extra empty when the bundle has no "extra" key, like a new PushMessage.
        message.setExtra((HashMap<String, String>) bundle.getSerializable("extra"));
        return message;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("messageId").append(":").append(messageId).
                append(" messageType").append(":").append(messageType).
                append(" passThrough").append(":").append(passThrough).
                append(" alias").append(":").append(alias).
                append(" user_account").append(":").append(userAccount).
                append(" topic").append(":").append(topic).
                append(" content").append(":").append(content).
                append(" description").append(":").append(description).
                append(" title").append(":").append(title).
                append(" isNotified").append(":").append(notified).
                append(" notifyType").append(":").append(notifyType).
                append(" category").append(":").append(category).
                append(" extra").append(":").append(extra);
        return builder.toString();
    }
}
