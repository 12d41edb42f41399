/*
 * Keeps key/value pairs in a lazily created ConcurrentHashMap and records timings and counts for
 * gets, puts and removes in the shared PerfMetricRegistry. The constructor registers timers, hit
 * and miss meters, and three gauges named from the runtime class and the cache name. The gauges
 * read the map size and the hit or miss rate against the get rate. All map access goes through
 * getCache, which builds the map on first use when the constructor was told not to. Subclasses
 * supply the rest of the IBaseCache behaviour.
 */
package com.quavonia.metric.cache;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.RatioGauge;
import com.codahale.metrics.Timer;
import com.quavonia.metric.PerfMetricRegistry;
import com.quavonia.mid.cluster.cache.IBaseCache;

import java.util.concurrent.ConcurrentHashMap;

public abstract class InMemoryCache<K, V> implements IBaseCache<K, V> {
    protected String fCacheName;
    /**
     * Volatile so that a map published by the synchronized initialize is seen by threads that read
     * it without the lock, in getCache and in the size gauge.
     */
    private volatile ConcurrentHashMap<K, V> fCache = null;

    private Timer fGetTimer;
    private Timer fPutTimer;
    private Timer fRemoveTimer;
    private Meter fHitMeter;
    private Meter fMissMeter;

    @SuppressWarnings("SynchronizeOnNonFinalField")
	public InMemoryCache(String cacheName) {
        this(cacheName, true);
    }

    /**
     * With initialize false, the map is created on first access instead, and the size gauge
     * reports 0 until then.
     */
    public InMemoryCache(String cacheName, boolean initialize) {
        fCacheName = cacheName;
        if (initialize) {
            initialize();
        }

        // Initialize metric
        fGetTimer = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(getClass(), fCacheName, "getTime"));
        fHitMeter = PerfMetricRegistry.get().meter(PerfMetricRegistry.name(getClass(), fCacheName, "hitRate"));
        fMissMeter = PerfMetricRegistry.get().meter(PerfMetricRegistry.name(getClass(), fCacheName, "missRate"));

        fPutTimer = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(getClass(), fCacheName, "putTime"));
        fRemoveTimer = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(getClass(), fCacheName, "removeTime"));

        // Removing any gauge already registered under this name lets another instance with the
        // same class and cache name register; the newest instance's gauge replaces the earlier
        // one.
        String GaugeNameForCacheSize = PerfMetricRegistry.name(getClass(), fCacheName, "size");
        if(PerfMetricRegistry.get().getGauges().containsKey(GaugeNameForCacheSize)) {
            PerfMetricRegistry.get().remove(GaugeNameForCacheSize);
        }
        PerfMetricRegistry.get().register(GaugeNameForCacheSize, new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                // Reads the field directly rather than through getCache, so sampling the gauge
                // never creates the map.
                if(fCache != null) return fCache.size();
            	return 0;
            }});

        String GaugeNameForCacheHitRatio = PerfMetricRegistry.name(getClass(), fCacheName, "hitRatio");
        if(PerfMetricRegistry.get().getGauges().containsKey(GaugeNameForCacheHitRatio)) {
            PerfMetricRegistry.get().remove(GaugeNameForCacheHitRatio);
        }
        // The gauge divides hits by get calls per minute; for example, 30 hits/s over 40 gets/s
        // gives 0.75.
        PerfMetricRegistry.get().register(PerfMetricRegistry.name(getClass(), fCacheName, "hitRatio"),
                new CacheRatio(fHitMeter, fGetTimer));

        String GaugeNameForCacheMissRatio = PerfMetricRegistry.name(getClass(), fCacheName, "missRatio");
        if(PerfMetricRegistry.get().getGauges().containsKey(GaugeNameForCacheMissRatio)) {
            PerfMetricRegistry.get().remove(GaugeNameForCacheMissRatio);
        }
        PerfMetricRegistry.get().register(PerfMetricRegistry.name(getClass(), fCacheName, "missRatio"),
                new CacheRatio(fMissMeter, fGetTimer));
    }

    @Override
    public boolean containsKey(K key) {
        return getCache().containsKey(key);
    }

    @Override
    public void clear() {
        getCache().clear();
    }

    public void truncate() { getCache().clear();}

    @Override
    public void put(K key, V value) {
        try (Timer.Context putTimer = fPutTimer.time()) {
            // ConcurrentHashMap rejects null keys and values with a NullPointerException, so null
            // is never stored and a null from get always means a miss.
            getCache().put(key, value);
        }
    }

    @Override
    public V get(K key) {
        // The timer covers both branches, so misses count toward the get calls in the ratio gauges
        // as well as hits.
        try (Timer.Context getTimer = fGetTimer.time()) {
            if (containsKey(key)) {
                fHitMeter.mark();
                return getCache().get(key);
            } else {
                fMissMeter.mark();
                return null;
            }
        }
    }

    public int getCacheCount() {
        return getCache().size();
    }

    @Override
    public boolean remove(K key) {
        try (Timer.Context removeTimer = fRemoveTimer.time()) {
            if(containsKey(key)) {
                getCache().remove(key);
                return true;
            }
            return false;
        }
    }

    /**
     * Atomic, but neither timed nor metered; it returns true only when no mapping existed, and an
     * existing value is left untouched.
     */
    public boolean putIfAbsent(K key, V value) {
    	if(getCache().putIfAbsent(key, value) == null) {
    		return true;
    	}
    	return false;
    }

    public String getCacheName() {
    	return fCacheName;
    }

    /**
     * Only empties the map; the timers, meters and gauges stay registered.
     */
    @Override
    public void close() {
        clear();
    }

    @Override
    public void closeStreamer(boolean cancel) {
        // The cancel flag is not passed on, so closing the streamer here is the same as close.
        close();
    }

    private ConcurrentHashMap<K, V> getCache() {
        if(fCache == null) {
            initialize();
        }
        return fCache;
    }

    /**
     * The check is repeated under the lock so that concurrent first calls create only one map.
     */
    private synchronized void initialize() {
        if (fCache == null) fCache = new ConcurrentHashMap<>();
    }

    public class CacheRatio extends RatioGauge {
        private final Meter hitOrMiss;
        private final Timer calls;

        public CacheRatio(Meter hitOrMiss, Timer calls) {
            this.hitOrMiss = hitOrMiss;
            this.calls = calls;
        }

        @Override
        public Double getValue() {
            return getRatio().getValue();
        }

        public Ratio getRatio() {
            // Dropwizard's Ratio yields NaN when the denominator is zero, so the gauge reads NaN
            // until some get has been timed within the rate window.
            return Ratio.of(this.hitOrMiss.getOneMinuteRate(), this.calls.getOneMinuteRate());
        }
    }
}
