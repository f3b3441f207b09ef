/*
 * Records named intervals in milliseconds using SystemClock.elapsedRealtime. start puts a record
 * into records under its name; it replaces any unfinished record with that name and labels the new
 * one with the replaced start time. stop moves the named record into completed and sets its end
 * time. A stop with no matching start still adds a zero-length record labelled no_start.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimingTracker {

    public static final long UNSET = -1;

    /**
     * 所有该跟踪器的总体开始时间
     */
    public final long startTime;

    /**
     * 第一个跟踪记录的开始时间
     */
    public long firstStart = UNSET;

    public final Map<String, TimingRecord> records = new ConcurrentHashMap<>();
    public final List<TimingRecord> completed = new CopyOnWriteArrayList<>();


    public static class TimingRecord {

        /**
         * Stays UNSET until stop fills it in; the duration is endTime minus startTime.
         */
        public long endTime = UNSET;

        public final long startTime;

        public final String name;
        /**
         * 附加的标记信息
         */
        public String label;

        public TimingRecord(long startTime, String name) {
            this.startTime = startTime;
            this.name = name;
        }
    }

    private long now() {
        return SystemClock.elapsedRealtime();
    }

    public TimingTracker() {
        startTime = now();
    }

    public TimingRecord start(String name) {
        long now = now();
        if (firstStart == UNSET) {
            firstStart = now;
        }
        TimingRecord record = new TimingRecord(now, name);
        TimingRecord old = records.put(name, record);
        if (old != null) {  // 之前同名的没有结束，记下它的开始时间
            record.label = formatLabel(record.label, "pre", old.startTime);
        }
        return record;
    }

    public TimingRecord stop(String name) {
        long now = now();
        TimingRecord record = records.remove(name);
        if (record != null) {
            record.endTime = now;
            completed.add(record);
        } else {
            record = new TimingRecord(now, name);
            record.endTime = now;
            record.label = "no_start";
            completed.add(record);
        }
        return record;
    }

    protected String formatLabel(String oldLabel, String label2, long value) {
        // Appends comma-separated key:value pairs. Example: (null, "pre", 1200) gives "pre:1200",
        // and calling it again with that result and ("pre", 1500) gives "pre:1200,pre:1500".
        return oldLabel == null ? label2 + ":" + value : oldLabel + "," + label2 + ":" + value;
    }


}
