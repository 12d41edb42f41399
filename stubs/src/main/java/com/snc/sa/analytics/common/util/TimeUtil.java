// Stand-in for the analytics library's TimeUtil (com.snc.sa.analytics.common.util): wall-clock helpers.
package com.snc.sa.analytics.common.util;

public final class TimeUtil {

    private TimeUtil() {
    }

    /** Current time, epoch milliseconds. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long subtractDuration(long timeMs, int durationMs) {
        return timeMs - durationMs;
    }

    /** Epoch milliseconds to epoch seconds, truncated to the whole minute. */
    public static long truncatedToMinuteInSeconds(long epochMs) {
        return Math.floorDiv(epochMs, 60000L) * 60L;
    }
}
