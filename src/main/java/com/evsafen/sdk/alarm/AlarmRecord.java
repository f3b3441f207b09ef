/*
 * Holds one alarm event. Its identity fields are key, action, device id and the caller's message.
 * For strategy-based alarms it also carries the sample state that AlarmOPSCalculator accumulates
 * over a period: count, start time, sampled values and strategy. The public message field receives
 * the calculator's computed summary, which AlarmOPSSender places before the caller's message.
 */
package com.evsafen.sdk.alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmRecord {
    // 普通字段
    private String key;
    private String action;
    private String deviceId;
    private String alarmMessage;

    public AlarmRecord() {
    }

    public AlarmRecord(String key, String action, String deviceId, String alarmMessage) {
        this.key = key;
        this.action = action;
        this.deviceId = deviceId;
        this.alarmMessage = alarmMessage;
    }

    // 需要策略的字段
    private int count = 1;
    /**
     * Wall-clock milliseconds set when a period opens; 0 until then.
     */
    private long startTime;
    /**
     * Mutable list owned by the record; the calculator appends to it and sorts it in place for
     * median checks.
     */
    private List<Double> values = new ArrayList<>();
    private AlarmOPSStrategy strategy;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public void setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public List<Double> getValues() {
        return values;
    }

    public void setValues(List<Double> values) {
        this.values = values;
    }

    public AlarmOPSStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(AlarmOPSStrategy strategy) {
        this.strategy = strategy;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Sample supplied by the reporter; added to values when the record opens or joins a period.
     */
    private double value;

    public String message;
}
