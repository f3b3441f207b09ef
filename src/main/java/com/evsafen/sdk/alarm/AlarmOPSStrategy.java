/*
 * Describes how alarms for one key are judged: a calculation type, a threshold, and a period in
 * milliseconds that AlarmOPSCalculator compares with elapsed wall-clock time. CalculationType maps
 * codes 1 to 9 to comparisons on count, average, total or median. Its DETAIL text prefixes
 * generated alarm messages. Strategies are built with create or createDefault and compared field
 * by field with isSameAs, which decides whether an open period may continue.
 */
package com.evsafen.sdk.alarm;

import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDog;

public class AlarmOPSStrategy {
    public static String LOG_TAG = "AlarmOPSStrategy";

    public enum CalculationType {
        DEFAULT(1, "默认策略"),
        COUNTER_GREATERTHAN_THRESHOLD(2, "周期计次大于阀值"),
        COUNTER_LESSTHAN_THRESHOLD(3, "周期计次小于阀值"),
        AVG_GREATERTHAN_THRESHOLD(4, "周期均值大于阀值"),
        AVG_LESSTHAN_THRESHOLD(5, "周期均值小于阀值"),
        TOTAL_GREATERTHAN_THRESHOLD(6, "周期总值大于阀值"),
        TOTAL_LESSTHAN_THRESHOLD(7, "周期总值小于阀值"),
        P50_GREATERTHAN_THRESHOLD(8, "周期P50大于阀值"),
        P50_LESSTHAN_THRESHOLD(9, "周期P50小于阀值");

        public int CODE;
        public String DETAIL;
        private CalculationType(int code, String detail) {
            this.CODE = code;
            this.DETAIL = detail;
        }
        /**
         * Any code outside 1 to 9, such as 0 or 10, falls back to DEFAULT.
         */
        public static CalculationType getByType(int type) {
            switch (type) {
                case 1:
                    return DEFAULT;
                case 2:
                    return COUNTER_GREATERTHAN_THRESHOLD;
                case 3:
                    return COUNTER_LESSTHAN_THRESHOLD;
                case 4:
                    return AVG_GREATERTHAN_THRESHOLD;
                case 5:
                    return AVG_LESSTHAN_THRESHOLD;
                case 6:
                    return TOTAL_GREATERTHAN_THRESHOLD;
                case 7:
                    return TOTAL_LESSTHAN_THRESHOLD;
                case 8:
                    return P50_GREATERTHAN_THRESHOLD;
                case 9:
                    return P50_LESSTHAN_THRESHOLD;
            }
            return DEFAULT;
        }

        /**
         * Returns the description text used in messages; the constant name appears only when
         * DETAIL is empty.
         */
        @Override
        public String toString() {
            if (TextUtils.isEmpty(DETAIL)) {
                return super.toString();
            } else {
                return DETAIL;
            }
        }
    }

    private CalculationType calculationType;
    private double threshold;
    private long period;

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(CalculationType calculationType) {
        this.calculationType = calculationType;
    }

    public double getThreshold() {
        return threshold;

    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns null when period is negative, so callers must check. A period of 0 means the next
     * event for the key closes the period at once, because elapsed time is always at least 0. A
     * null type becomes DEFAULT; the threshold is not checked.
     */
    public static AlarmOPSStrategy create(long period, double threshold, CalculationType calculationType) {
        AlarmOPSStrategy t = new AlarmOPSStrategy();
        if (period < 0) {
            LogDog.error(LOG_TAG, "策略周期时间不能小于0");
            t = null;
        } else {
            if (calculationType == null) {
                calculationType = CalculationType.DEFAULT;
            }
            t.setThreshold(threshold);
            t.setPeriod(period);
            t.setCalculationType(calculationType);
        }
        return t;
    }

    /**
     * Zero threshold and period with DEFAULT, which AlarmOPSCalculator sends without accumulation
     * when no period is open.
     */
    public static AlarmOPSStrategy createDefault() {
        AlarmOPSStrategy t = new AlarmOPSStrategy();
        t.setThreshold(0);
        t.setPeriod(0);
        t.setCalculationType(CalculationType.getByType(1));
        return t;
    }

    /**
     * Uses exact equality on all three fields, including the double threshold, so 5.0 and 5.000001
     * differ and restart the period. A null argument is never equal.
     */
    public boolean isSameAs(AlarmOPSStrategy o) {
        if (o != null
                && o.getPeriod() == this.getPeriod()
                && o.getThreshold() == this.getThreshold()
                && o.getCalculationType() == this.getCalculationType()) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {

        // A null type prints as DEFAULT's description.
        String calc = getCalculationType() == null ? CalculationType.DEFAULT.toString() : getCalculationType().toString();

        return "阀值：" + this.threshold + "，周期：" + this.period + "，计算策略=" + calc;
    }
}
