/*
 * Keeps metric value observations under a size limit held in one static counter, which starts at
 * DEFAULT_MAX_SIZE. The static setter and setStoreMaxSize on any instance both change the limit
 * for all metric stores at once.
 */
package com.quavonia.metric.buffer;

import java.util.concurrent.atomic.AtomicInteger;

public class MetricObservationStore extends ObservationStore<MetricObservation> {

    private static final AtomicInteger fMaxSize = new AtomicInteger(DEFAULT_MAX_SIZE);

    public static int getMaxSize() {
        return fMaxSize.get();
    }

    public static void setMaxSize(int size) {
        fMaxSize.set(size);
    }
    
    @Override
    public int getStoreMaxSize() {
        return fMaxSize.get();
    }

    @Override
    public void setStoreMaxSize(int size) {
        fMaxSize.set(size);
    }

}
