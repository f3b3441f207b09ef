/*
 * Measures time elapsed since construction or the last reset and logs it with a formatted message;
 * this happens only when the logger is enabled outside the product environment.
 */
package com.evsafen.sdk.utils;

import com.evsafen.GlobalEnv;

public class TimeLogger {

    private final boolean enabled;
    private final String tag;
    private long startNanos;

    public TimeLogger(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled && !GlobalEnv.isProduct();
        resetTimer();
    }

    public void resetTimer() {
        if (enabled) {
            this.startNanos = System.nanoTime();
        }
    }

    public void logElapsed(String msgPattern, Object... args) {
        if (enabled) {
            long cost = System.nanoTime() - startNanos;
            // Nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000 ns prints
            // 2.500000.
            String costMsg = String.format("耗时:%4f,", ((double)cost / (double)1000000));
            Logger.info(this.tag, String.format(costMsg + msgPattern, args));
        }
    }
}
