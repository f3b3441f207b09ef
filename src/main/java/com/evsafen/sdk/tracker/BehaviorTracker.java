/*
 * Thin forwarder that hands behaviour records for the given context to UELogHelper.
 */
package com.evsafen.sdk.tracker;

import android.content.Context;

import com.evsafen.sdk.uelog.UELogHelper;

/**
 * 用户行为记录：键值和消息都写入UE日志（UELogHelper）。
 */
public class BehaviorTracker {

    /**
     * 由店铺版/顾客版的Application在构造时设置。
     */
    public static boolean isShopApp;

    private final Context context;

    private BehaviorTracker(Context context) {
        this.context = context;
    }

    public static BehaviorTracker getInstance(Context context) {
        // Builds a new tracker on every call; nothing is cached, and isShopApp is not read here.
        return new BehaviorTracker(context);
    }

    public void track(String key, String value) {
        UELogHelper.getInstanceFor(context).saveKeyValue(key, value);
    }

    public void log(String message) {
        UELogHelper.getInstanceFor(context).saveRnxMessage(message);
    }

    /**
     * Stores the same way as track, with tag as the key.
     */
    public void log(String tag, String message) {
        UELogHelper.getInstanceFor(context).saveKeyValue(tag, message);
    }
}
