/*
 * Records one task's progress through a monitored thread as wall-clock millisecond timestamps,
 * with -1 meaning a stage was never reached. ThreadWatcher fills the fields and keeps the pending
 * timeout runnable in timeoutTask. Listeners read the fields through getters and can attach a
 * description. toJson and toString render only the reached stages as formatted dates, sharing one
 * lazily created formatter.
 */
package com.evsafen.threadmonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorTask {

    private static SimpleDateFormat dateFormat;
    /**
     * Any object. An Iterable is rendered element by element as strings; anything else is put into
     * the JSON as is.
     */
    Object description;



    long postTime = -1;
    /**
     * Set when the post-timeout check finds the task still not started. loopBlockTime is set
     * likewise when the loop timeout finds it still running.
     */
    long postBlockTime = -1;
    long loopStartTime = -1;
    long loopBlockTime = -1;
    long loopEndTime = -1;

    /**
     * Watchdog currently scheduled for this task on ThreadWatcher's handler. It starts as the post
     * timeout, is replaced by the loop timeout on start, and becomes null once the task finishes.
     */
    Runnable timeoutTask;


    public long getPostTime() {
        return postTime;
    }

    public long getPostBlockTime() {
        return postBlockTime;
    }

    public long getLoopStartTime() {
        return loopStartTime;
    }

    public long getLoopBlockTime() {
        return loopBlockTime;
    }

    public long getLoopEndTime() {
        return loopEndTime;
    }

    public void setDescription(Object obj) {
        description = obj;
    }

    public Object getDescription() {
        return description;
    }

    @Override
    public String toString() {
        String result = null;
        try {
            JSONObject json = toJson();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // If JSON building fails, the raw millisecond values are printed instead of formatted
            // dates.
            result = "LoopTask{" +
                    "postTime=" + postTime +
                    ", postBlockTime=" + postBlockTime +
                    ", loopStartTime=" + loopStartTime +
                    ", loopBlockTime=" + loopBlockTime +
                    ", loopEndTime=" + loopEndTime +
                    ", description=" + description +
                    '}';
        }
        return result;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        putTime(json, "postTime", postTime);

        putTime(json, "postBlockTime", postBlockTime);


        putTime(json, "loopStartTime", loopStartTime);

        putTime(json, "loopBlockTime", loopBlockTime);

        putTime(json, "loopEndTime", loopEndTime);

        if (description instanceof Iterable) {
            JSONArray descriptionJson = new JSONArray();
            Iterable concurrentLinkedQueue = (Iterable) description;
            for (Object desc : concurrentLinkedQueue) {
                descriptionJson.put(desc.toString());
            }
            json.put("description", descriptionJson);
        } else if (description != null) {
            json.put("description", description);
        }
        return json;
    }

    private void putTime(JSONObject json, String key, long time) throws JSONException {
        // -1 marks an unreached stage, so its key is left out of the JSON entirely.
        if (time != -1) {
            if (dateFormat == null) {
                synchronized (MonitorTask.class) {
                    if (dateFormat == null) {
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    }
                }
            }
            json.put(key, dateFormat.format(new Date(time)));
        }
    }

    public static String formatTime(long time) {
        if (dateFormat == null) {
            synchronized (MonitorTask.class) {
                if (dateFormat == null) {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                }
            }
        }
        return dateFormat.format(new Date(time));
    }
}
