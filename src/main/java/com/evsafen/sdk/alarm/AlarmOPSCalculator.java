/*
 * Decides, per alarm key, whether an incoming alarm event goes straight to AlarmOPSSender or is
 * accumulated over a strategy period before being judged. Events enter through offerEvent. A
 * DEFAULT-strategy event with no stored record is enqueued at once; other events are kept in
 * recordMap until an event arrives after the period has elapsed. At that point checkThreshold
 * removes the record and compares its count, average, median or total with the threshold.
 * Evaluation is driven only by arriving events; nothing here runs on a timer.
 */
package com.evsafen.sdk.alarm;

import com.evsafen.sdk.tool.LogDog;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于计算活动报警的计算工具类
 */
public class AlarmOPSCalculator {
    private String TAG = "AlarmOPSCalculateUtils";
    /**
     * Keyed by AlarmRecord key, with at most one open period per key. The stored record is the
     * object from the event that opened the period, so an enqueued alarm carries that first
     * event's device id and message.
     */
    private ConcurrentHashMap<String, AlarmRecord> recordMap = new ConcurrentHashMap<>();// 需要用统计策略的事件记录在这里
    /**
     * Formats the measured value in alarm messages with at least one integer digit and exactly two
     * decimals, e.g. 3 becomes 3.00 and 0.5 becomes 0.50.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    /**
     * Class-holder idiom: the single instance is created on the first getInstance call.
     */
    private static class InstanceHolder {
        public static AlarmOPSCalculator INSTANCE = new AlarmOPSCalculator();
    }
    private AlarmOPSCalculator() {}
    public static AlarmOPSCalculator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns true only when this call hands a record to the sender; opening or extending a period
     * without a threshold hit returns false.
     */
    public boolean offerEvent(AlarmRecord record) {
        LogDog.info(TAG, "开始计算事件：key=" + record.getKey());
        boolean result = false;

        if (recordMap.get(record.getKey()) != null) {
            AlarmRecord alarmRecord = recordMap.get(record.getKey());
            // 首先看策略是否相同，如果不一样直接覆盖
            if (record.getStrategy().isSameAs(alarmRecord.getStrategy())) {
                // The new event contributes only its value and one to the count; its other fields
                // are dropped. Example: count 1 with values [4.0] becomes count 2 with [4.0, 7.5].
                alarmRecord.getValues().add(record.getValue());
                alarmRecord.setCount(alarmRecord.getCount() + 1);
                // Checked after adding, so the event that crosses the period boundary is included
                // in the statistics it is judged on.
                if (checkThreshold(alarmRecord)) {
                    AlarmOPSSender.getInstance().enqueue(alarmRecord);
                    result = true;
                }
            } else {
                // A different strategy replaces the open period, discarding its accumulated count
                // and values, and this event opens a fresh one.
                startRecord(record);
            }
        } else {
            // No open period: a DEFAULT event is sent immediately and never stored.
            if (record.getStrategy().getCalculationType() == AlarmOPSStrategy.CalculationType.DEFAULT) {
                AlarmOPSSender.getInstance().enqueue(record);
                result = true;
            } else {
                startRecord(record);
            }
        }

        return result;
    }

    /**
     * Opens a period at the current time with the event's own value as the first sample; count is
     * already 1 from AlarmRecord, so count matches the number of values.
     */
    private void startRecord(AlarmRecord record) {
        // 开始记录
        record.setStartTime(System.currentTimeMillis());
        record.getValues().add(record.getValue());
        recordMap.put(record.getKey(), record);
    }

    /**
     * 检查一个完整周期中，用户设定的报警条件是否满足
     */
    private boolean checkThreshold(AlarmRecord record) {
        boolean result = false;
        // The period is compared against elapsed milliseconds. Example: start 10000, period 60000;
        // an event at 69999 only accumulates, while one at 70000 triggers evaluation.
        boolean reset = System.currentTimeMillis() - record.getStartTime() >= record.getStrategy().getPeriod();
        if (reset) {
            // Removed whether or not the threshold is hit, so the next event for this key opens a
            // new period.
            recordMap.remove(record.getKey());
            switch (record.getStrategy().getCalculationType()) {
                // A DEFAULT record can only be in the map through the strategy-change branch of
                // offerEvent.
                case DEFAULT:
                    result = true;
                    break;
                case COUNTER_LESSTHAN_THRESHOLD:
                    // Comparisons are inclusive: with threshold 5, a count of exactly 5 satisfies
                    // both the less-than and the greater-than counter cases.
                    if (record.getCount() <= record.getStrategy().getThreshold()) {
                        result = true;
                        // The sender later puts this computed summary in front of the caller's own
                        // alarm message.
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.COUNTER_LESSTHAN_THRESHOLD, record.getStrategy().getThreshold(), record.getCount()));
                    }
                    break;
                case COUNTER_GREATERTHAN_THRESHOLD:
                    if (record.getCount() >= record.getStrategy().getThreshold()) {
                        result = true;
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.COUNTER_GREATERTHAN_THRESHOLD, record.getStrategy().getThreshold(), record.getCount()));
                    }
                    break;
                case AVG_LESSTHAN_THRESHOLD:
                    if (average(record.getValues()) <= record.getStrategy().getThreshold()) {
                        result = true;
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.AVG_LESSTHAN_THRESHOLD, record.getStrategy().getThreshold(), average(record.getValues())));
                    }
                    break;
                case AVG_GREATERTHAN_THRESHOLD:
                    if (average(record.getValues()) >= record.getStrategy().getThreshold()) {
                        result = true;
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.AVG_GREATERTHAN_THRESHOLD, record.getStrategy().getThreshold(), average(record.getValues())));
                    }
                    break;
                case P50_LESSTHAN_THRESHOLD:
                    // percentile sorts the record's values in place, so after this check the
                    // stored list is in ascending order.
                    if (percentile(record.getValues(), 50) <= record.getStrategy().getThreshold()) {
                        result = true;
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.P50_LESSTHAN_THRESHOLD, record.getStrategy().getThreshold(), percentile(record.getValues(), 50)));
                    }
                    break;
                case P50_GREATERTHAN_THRESHOLD:
                    if (percentile(record.getValues(), 50) >= record.getStrategy().getThreshold()) {
                        result = true;
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.P50_GREATERTHAN_THRESHOLD, record.getStrategy().getThreshold(), percentile(record.getValues(), 50)));
                    }
                    break;
                case TOTAL_LESSTHAN_THRESHOLD:
                    if (sum(record.getValues()) <= record.getStrategy().getThreshold()) {
                        result = true;
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.TOTAL_LESSTHAN_THRESHOLD, record.getStrategy().getThreshold(), sum(record.getValues())));
                    }
                    break;
                case TOTAL_GREATERTHAN_THRESHOLD:
                    if (sum(record.getValues()) >= record.getStrategy().getThreshold()) {
                        result = true;
                        record.message = (buildMessage(AlarmOPSStrategy.CalculationType.TOTAL_GREATERTHAN_THRESHOLD, record.getStrategy().getThreshold(), sum(record.getValues())));
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Returns 0 for null or empty input. Example: [2.0, 3.0, 7.0] gives 12.0 / 3 = 4.0.
     */
    private double average(List<Double> list) {
        if (list == null || list.size() == 0) {
            return 0D;
        }
        return sum(list) / list.size();
    }

    private double sum(List<Double> list) {
        if (list == null || list.size() == 0) {
            return 0D;
        }
        double result = 0D;
        for (Double number : list) {
            result += number;
        }
        return result;
    }

    /**
     * Takes the element at index floor(p * size) of the sorted list, clamped to the last index.
     * Example: size 4 with 50 gives index 2, the third smallest; size 1 gives index 0. An argument
     * other than 50, 90, 99 or 999 leaves p at 0 and returns the smallest value; null or empty
     * input returns 0.
     */
    private double percentile(List<Double> list, int pecentail) {
        double result = 0d;
        if (list != null && list.size() != 0) {
            double p = 0d;
            switch (pecentail) {
                case 50:
                    p = 0.5;
                    break;
                case 90:
                    p = 0.9;
                    break;
                case 99:
                    p = 0.99;
                    break;
                case 999:
                    p = 0.999;
                    break;
            }
            int position = (int) (p * list.size());
            if (position >= list.size()) {
                position = list.size() - 1;
            }
            // Sorts the caller's list itself rather than a copy.
            Collections.sort(list);
            result = list.get(position);
        }
        return result;
    }

    /**
     * Prefixes the strategy's description. The threshold is printed by plain string conversion
     * (5.0), and the value through decimalFormat (3.00).
     */
    private String buildMessage(AlarmOPSStrategy.CalculationType calculationType, double threshold, double value) {
        return calculationType.DETAIL + "："+ String.format("报警阀值 %s，本次报警值 %s", threshold + "", decimalFormat.format(value));
    }
}
