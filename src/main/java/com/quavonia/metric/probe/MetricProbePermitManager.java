/*
 * Provides a process-wide singleton that holds one glide Semaphore per MetricProbeType. Each
 * semaphore is first sized from the type's getPermits value and can later be resized from a
 * MetricConfiguration. MetricProbe calls acquireLock before each probe's work and releaseLock
 * after it, for the same type. The map is filled once in the constructor and never structurally
 * changed afterwards, so later lookups only read it.
 */
package com.quavonia.metric.probe;

import com.glide.util.Semaphore;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticProbeType;
import com.snc.sa.metric.common.model.MetricConfiguration;
import com.snc.sa.metric.common.model.MetricProbeType;

import java.util.HashMap;
import java.util.Map;

public class MetricProbePermitManager {

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());
    
    /**
     * Holds an entry for every MetricProbeType value, so a lookup with any non-null type finds a
     * semaphore.
     */
    private Map<MetricProbeType, Semaphore> fProbeToSemaphoreMap;

    
    private MetricProbePermitManager() {
        this.fProbeToSemaphoreMap = new HashMap<>();

        for (MetricProbeType type : MetricProbeType.values()) {
            fProbeToSemaphoreMap.put(type, new Semaphore(type.getPermits()));
        }
    }
    
    /**
     * The JVM initializes this holder class on the first call to get(), so the single instance is
     * created lazily and under the class-initialization lock.
     */
    private static class LazyAnalyticsStateHolder {
        private static final MetricProbePermitManager state = new MetricProbePermitManager();
    }

    public static MetricProbePermitManager get() {
        return LazyAnalyticsStateHolder.state;
    }

     /**
      * Sets each type's maximum to config.getProbeSemaphoreCount for that type's name. A null
      * config changes nothing and returns false.
      */
     public boolean resetSemaphoreCount(MetricConfiguration config) {

        if (config == null) {
            this.fLog.error("Received RCAConfiguration object is null");
            return false;
        }

        for (MetricProbeType type : MetricProbeType.values()) {
            Semaphore semaphore = this.fProbeToSemaphoreMap.get(type);
            semaphore.setMaxSize(config.getProbeSemaphoreCount(type.getName()));            
        }

        return true;
    }

    /**
     * The map is keyed by MetricProbeType, so only arguments that are MetricProbeType values have
     * an entry here.
     */
    public int getMaxPermits(AnalyticProbeType probeType) {
        return this.fProbeToSemaphoreMap.get(probeType).getMaxSize();
    }

    public boolean acquireLock(MetricProbeType probeType) {

        if (probeType == null) {
            fLog.error("MetricAnalyticProbeType is null");
            return false;
        }

        Semaphore semaphore = this.fProbeToSemaphoreMap.get(probeType);
        // Returns whatever Semaphore.get reports. MetricProbe runs the probe only when this
        // returns true.
        return semaphore.get();

    }

    public void releaseLock(MetricProbeType probeType) {

        if (probeType == null) {
            fLog.error("MetricAnalyticProbeType is null");
            return;
        }

        Semaphore semaphore = this.fProbeToSemaphoreMap.get(probeType);
        semaphore.release();
    }

    int getPermits(MetricProbeType probeType) {

        if (probeType == null) {
            // -1 marks a null type, so it cannot be mistaken for a real count of available
            // permits.
            return -1;
        }
        Semaphore semaphore = this.fProbeToSemaphoreMap.get(probeType);

        return semaphore.availablePermits();
    }
}
