package com.obdetro.react.modules.uelog;

import android.os.SystemClock;

/**
 * Maps the monotonic clock to server time using one reference pair set by init.
 */
public class ServerTimeHolder {

    private static long sInitialServerTime;
    private static long sInitialElapsedTime;

    public static void init(long serverTime, long elapsedTime) {
        sInitialServerTime = serverTime;
        sInitialElapsedTime = elapsedTime;
    }

    public static long getServerTime() {
        return getServerTime(SystemClock.elapsedRealtime());
    }

    /**
     * Converts an elapsedRealtime value into server time.
     * Falls back to the local clock when no server time is known.
     *
     * @return server time
     */
    public static long getServerTime(long exptElapsedTime) {
        // Either value at zero counts as not initialised, so the device clock is used.
        if (sInitialServerTime == 0 || sInitialElapsedTime == 0) {
            return System.currentTimeMillis();
        } else {
            // Example: server 5000 at elapsed 1200, query at 1700 gives 5500.
            return sInitialServerTime + (exptElapsedTime - sInitialElapsedTime);
        }
    }
}
