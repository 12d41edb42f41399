/*
 * Defines a deprecated Ignite cache named changeDetectorsBySeries mapping SeriesKey to
 * LocalLevelChangeDetector, configured by getCacheConfiguration with the same fixed settings and
 * Config flags as ChangeDetectorCache.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.sa.metric.common.model.SeriesKey;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * A Cache object for storing LocalLevelChangeDetector object per SeriesKey
 */
@Deprecated
public class ChangeDetectorCacheBySeries extends IgniteBaseCache<SeriesKey, LocalLevelChangeDetector> {

    public ChangeDetectorCacheBySeries() {
        super("changeDetectorsBySeries");
    }

    public ChangeDetectorCacheBySeries(boolean initialize) {
        super("changeDetectorsBySeries", initialize);
    }

    @Override
    protected CacheConfiguration<SeriesKey, LocalLevelChangeDetector> getCacheConfiguration() {
        CacheConfiguration<SeriesKey, LocalLevelChangeDetector> changeDetectorCacheCfg = new CacheConfiguration<>();
        // Partitioned across nodes with one backup copy per entry; copyOnRead false skips copying
        // values on read.
        changeDetectorCacheCfg.setCacheMode(CacheMode.PARTITIONED);
        changeDetectorCacheCfg.setBackups(1);
        changeDetectorCacheCfg.setCopyOnRead(false);
        // SeriesKey key configuration from MetricCacheFactory, matching this cache's key type.
        changeDetectorCacheCfg.setKeyConfiguration(new CacheKeyConfiguration[]{MetricCacheFactory.getCacheKeyConfigutationForSeriesKey()});

        // Defaults to true, so on-heap caching is enabled unless the flag is set false.
        boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
        if (onHeap) {
            changeDetectorCacheCfg.setOnheapCacheEnabled(true);
        }

        boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
        // Writes wait on backups via FULL_SYNC unless ignite_cache_write_sync is false, which
        // leaves the mode unset.
        if (cacheWriteSync) {
            changeDetectorCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
        }

        boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
        // Statistics collection is opt-in and defaults to false.
        if (collectCacheStatistics) {
            changeDetectorCacheCfg.setStatisticsEnabled(true);
        }

        return changeDetectorCacheCfg;
    }
}
