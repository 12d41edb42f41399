// Stand-in for the metric library's RateCounter (com.snc.sa.metric.stats): counts occurrences and gives their
// average rate per second since the counter was created.
package com.snc.sa.metric.stats;

import java.util.concurrent.atomic.AtomicLong;

public class RateCounter {

    private final AtomicLong fCount = new AtomicLong();
    private final long fStartTime = System.currentTimeMillis();

    public void addOccurrences(long occurrences) {
        fCount.addAndGet(occurrences);
    }

    public long getCount() {
        return fCount.get();
    }

    /** Occurrences per second since creation. */
    public double getRate() {
        long elapsedMs = Math.max(1L, System.currentTimeMillis() - fStartTime);
        return fCount.get() * 1000.0 / elapsedMs;
    }
}
