/*
 * Holds one queued log record: a type code that picks how LogDog.dispatch handles it, the creation
 * time, a tag with text or JSON content, and a bit mask of the network kinds on which the record
 * may be saved. Every new entry starts from the shared defaultFlags, so changing the defaults
 * affects only entries created afterwards.
 */
package com.evsafen.sdk.tool;

import org.json.JSONObject;

public class LogEntry {

    /**
     * Bits 1, 2, 4 and 8. dispatch tests 1, 2 and 4 against the current network type.
     */
    public static final int FLAG_WIFI = 0x01 << 0;
    public static final int FLAG_ETHERNET = 0x01 << 1;
    public static final int FLAG_MOBILE = 0x01 << 2;
    public static final int FLAG_EXTRA = 0x01 << 3;

    /**
     * Default mask 3: Wi-Fi and Ethernet.
     */
    public static int defaultFlags = FLAG_WIFI | FLAG_ETHERNET;
    public String type = "";
    public long time;
    public String tag;
    public String message;
    /**
     * json is set by the JSON constructor and saved as is. jsonPayload is set by recordUeJson and
     * routed to writeLog.
     */
    public JSONObject json;
    public JSONObject jsonPayload;
    public int flags = defaultFlags;

    public static int getDefaultFlags() {
        return defaultFlags;
    }

    public static void setDefaultFlags(int defaultFlags) {
        LogEntry.defaultFlags = defaultFlags;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LogEntry(long time, String type, String tag, String message) {
        this.time = time;
        this.type = type;
        this.tag = tag;
        this.message = message;
    }

    public LogEntry(long time, String type, String tag, String message, int extraFlags) {
        this.time = time;
        this.type = type;
        this.tag = tag;
        this.message = message;
        // ORs onto the defaults, so this constructor can add bits but never clear them. setFlags
        // replaces the whole mask.
        this.flags |= extraFlags;
    }

    public LogEntry(long time, String type, JSONObject json) {
        this.type = type;
        this.time = time;
        this.json = json;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void flush() {
    }
}
