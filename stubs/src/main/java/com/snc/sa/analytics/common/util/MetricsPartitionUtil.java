// Stand-in for the analytics library's MetricsPartitionUtil (com.snc.sa.analytics.common.util):
// maps a CI to one of 420 slots (String.hashCode, the same on every JVM) and splits the slots into n equal ranges.
package com.snc.sa.analytics.common.util;

public final class MetricsPartitionUtil {

    private static final int SLOTS = 420;

    private MetricsPartitionUtil() {
    }

    /** Index in [0, n) of the range that holds the CI's slot; 0 if n <= 1. */
    public static int getBatchIndex(String ciSysId, int n) {
        if (n <= 1) {
            return 0;
        }
        int slot = Math.floorMod(ciSysId == null ? 0 : ciSysId.hashCode(), SLOTS);
        return (int) ((long) slot * n / SLOTS);
    }

    public static boolean withinRange(String ciSysId, int batchCount, int batchIndex) {
        return getBatchIndex(ciSysId, batchCount) == batchIndex;
    }
}
