package com.quavonia.metric.buffer;

import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Time-ordered lists of observations keyed by write time. Size is counted in distinct keys.
 */
public abstract class ObservationStore<T> {

    /**
     * Counts keys, not observations; it rises only when compute creates a new list.
     */
    private final AtomicInteger fCounter = new AtomicInteger();
    private final NavigableMap<Long, List<T>> fMap = new ConcurrentSkipListMap<Long, List<T>>();

    private AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    protected static final int DEFAULT_MAX_SIZE = 60;

    public abstract int getStoreMaxSize();

    public abstract void setStoreMaxSize(int size);

    public void put(long key, T value) {

        // Retrieve the value from the navigablemap based on the epoch time
        // key. If there is no existing value for this key, create a new list
        // and put it into the navigablemap.
        List<T> obs = fMap.compute(key, (k, v) -> {

            if (v == null) {
                // Copy-on-write lets readers iterate while writers append.
                List<T> obsNew = Lists.newCopyOnWriteArrayList();
                fCounter.incrementAndGet();
                return obsNew;
            }

            return v;

        });

        // Add the value to the list
        obs.add(value);

        // Evict the oldest keys once the store grows past its maximum size
        if (fCounter.get() > this.getStoreMaxSize()) {
            // The lock keeps concurrent evictors from removing more than needed. The check is
            // repeated inside it, and pollFirstEntry removes the oldest key. For example, if the
            // cap drops from 60 to 10, the next put removes 50 keys.
            synchronized (this) {
                while (fCounter.get() > this.getStoreMaxSize()) {
                    fMap.pollFirstEntry();
                    fCounter.decrementAndGet();
                }
            }
        }
    }

    /**
     * From is inclusive and to is exclusive; the result is a live view. fromTime greater than
     * toTime throws IllegalArgumentException, which is logged and rethrown.
     */
    public Map<Long, List<T>> subMap(long fromTime, long toTime) {
        try {

            return fMap.subMap(fromTime, toTime);
        }
        catch (Exception ex) {

            fLog.error("Failed to read metric data from: {} to:{}", new Object[] { fromTime, toTime });
            throw ex;

        }

    }

}
