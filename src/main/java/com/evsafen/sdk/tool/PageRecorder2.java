/*
 * Records page visibility changes as JSON objects, keeps the latest 20 in memory and reports each
 * one through Logger.reportJson. registerLifecycle feeds activity start and stop, plus app
 * foreground and background, into recordPageState. A stop record gets a duration taken from the
 * matching start record still in the history, matched by token. recordPageState and the history
 * scan both synchronize on the singleton, so the history is changed and read under one lock.
 */
package com.evsafen.sdk.tool;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PageRecorder2 {

    private static final String TAG = "PageRecorder";

    private static final int MAX_HISTORY = 20;
    private static final PageRecorder2 instance = new PageRecorder2();

    private LinkedList<JSONObject> history = new LinkedList<>();

    public static PageRecorder2 getInstance() {
        return instance;
    }

    /**
     * An activity implementing this may edit the record before it is stored; returning false drops
     * the record. reportActivityState passes true for both start and stop.
     */
    public static interface PageStateConfigurer {
        boolean configPageStateChangeInfo(JSONObject info, boolean b) throws JSONException;
    }

    public synchronized void recordPageState(JSONObject info) {
        if (info != null){
            history.add(info);

            // Evicts the oldest record so that at most MAX_HISTORY (20) remain. An activity whose
            // start record has been evicted finds no match when it stops.
            if (history.size() > MAX_HISTORY) {
                history.removeFirst();
            }
            try {
                // The report wraps a shallow copy, so the entry_detail object is separate from the
                // one kept in history.
                JSONObject pascalCopy = new JSONObject();
                Iterator<String> itr = info.keys();
                while(itr.hasNext()){
                    String k = itr.next();
                    pascalCopy.put(k, info.get(k));
                }

                JSONObject final_ = new JSONObject();
                final_.put("entry_key", "fe_mobile.page_state_change_info");
                final_.put("entry_detail", pascalCopy);


                Logger.reportJson(final_);
            }catch (Exception e){
                Logger.error(TAG, ThrowableStringifier.stringify(e));
            }
        }
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = null;

    public void registerLifecycle(Application application){
        // Registers only once; later calls return at once, even with a different Application.
        if (lifecycleCallbacks != null) {
            return;
        }
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                reportActivityState(activity, true);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                reportActivityState(activity, false);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {

            // Foreground and background share one token and start time per foreground session.
            // onForeground makes new ones and onBackground reuses them, so the background duration
            // is the length of that session. Before the first onForeground, both values come from
            // registration time.
            private long lastActiveTime = System.currentTimeMillis();
            private String objectToken = generateObjectToken();
            @Override
            public boolean onBackground() {
                long currentTime = System.currentTimeMillis();
                JSONObject res = new JSONObject();
                putSafely(res, "time", currentTime);
                putSafely(res, "objectToken", objectToken);
                putSafely(res, "state", "deactived");
                putSafely(res, "pageName", "AppStateMock");
                putSafely(res, "pageDesc", "虚拟前后台");
                putSafely(res, "duration", currentTime - lastActiveTime);

                recordPageState(res);
                return false;
            }

            @Override
            public boolean onForeground() {
                lastActiveTime = System.currentTimeMillis();
                objectToken = generateObjectToken();
                JSONObject res = new JSONObject();
                putSafely(res, "time", lastActiveTime);
                putSafely(res, "objectToken", objectToken);
                putSafely(res, "state", "actived");
                putSafely(res, "pageName", "AppStateMock");
                putSafely(res, "pageDesc", "虚拟前后台");

                recordPageState(res);
                return false;
            }
        });
    }

    private void reportActivityState(Activity activity, boolean active){
        JSONObject res = new JSONObject();

        long currentTimestamp = System.currentTimeMillis();

        putSafely(res, "time", currentTimestamp);

        // The activity's hash code in hex, so the start and stop records of one activity instance
        // carry the same token.
        String objectToken = Integer.toHexString(activity.hashCode());

        putSafely(res, "objectToken", objectToken);
        putSafely(res, "vcName", activity.getClass().getSimpleName());
        putSafely(res, "state", active ? "actived" : "deactived");

        try {
            if (activity instanceof PageStateConfigurer){
                boolean ok = ((PageStateConfigurer) activity).configPageStateChangeInfo(res, true);
                if (!ok){
                    // do not record
                    return;
                }
            }

            if (!active){

                long lastActivedTime = currentTimestamp + 1; // duration becomes negative when no actived state is found
                synchronized (this){
                    // The scan keeps the last matching actived record in history order. For
                    // example, a start at 1000 and a stop at 4000 give a duration of 3000, and
                    // with no match the duration is -1.
                    for(JSONObject info: history){
                        String prevToken = info.getString("objectToken");
                        if (objectToken.equals(prevToken)){
                            String prevState = info.getString("state");
                            if ("actived".equals(prevState)) {
                                lastActivedTime = info.getLong("time");
                            }
                        }
                    }
                }
                long durationMills = currentTimestamp - lastActivedTime;
                putSafely(res, "duration", durationMills);
            }
        }catch (Exception e){
            // A configurer exception, or a history record missing objectToken, state or time, is
            // logged here. The record is still stored, but without a duration.
            Logger.error(TAG, ThrowableStringifier.stringify(e));
        }


        recordPageState(res);
    }

    public synchronized List<JSONObject> getHistory(){
        return history;
    }

    /**
     * Skips a null key or value instead of calling put, and logs any exception put still raises,
     * such as one for a non-finite double. Returns o so calls can be chained.
     */
    public static <V> JSONObject putSafely(JSONObject o, String key, V value){
        try{
            if (key != null && value != null) {
                o.put(key, value);
            }
        }catch (Exception e){
            Logger.error(TAG, ThrowableStringifier.stringify(e));
        }

        return o;
    }

    public static String generateObjectToken(){
        // Hex of the low 64 bits of a random UUID. Leading zeros are dropped, so the length varies
        // up to 16 characters.
        return Long.toHexString(UUID.randomUUID().getLeastSignificantBits());
    }
}
