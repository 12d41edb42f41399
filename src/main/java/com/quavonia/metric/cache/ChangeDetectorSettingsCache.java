/*
 * Defines a deprecated Ignite cache named changeDetectorSettings mapping CiMetricKey to
 * ChangeDetectorSettings, configured by getCacheConfiguration from fixed settings and three flags
 * in the metric Config.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ChangeDetectorSettings;
import com.snc.sa.metric.common.model.CiMetricKey;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * A Cache object for storing ChangeDetectorSettings per CiMetricKey
 */
@Deprecated
public class ChangeDetectorSettingsCache extends IgniteBaseCache<CiMetricKey, ChangeDetectorSettings> {

    public ChangeDetectorSettingsCache() {
        super("changeDetectorSettings");
    }

    public ChangeDetectorSettingsCache(boolean initialize) {
        super("changeDetectorSettings", initialize);
    }

    @Override
    protected CacheConfiguration<CiMetricKey, ChangeDetectorSettings> getCacheConfiguration() {
        CacheConfiguration<CiMetricKey, ChangeDetectorSettings> changeDetectorSettingsCfg = new CacheConfiguration<>();
        // One backup per partitioned entry keeps a second copy on another node; copyOnRead false
        // returns values without copying them.
        changeDetectorSettingsCfg.setCacheMode(CacheMode.PARTITIONED);
        changeDetectorSettingsCfg.setBackups(1);
        changeDetectorSettingsCfg.setCopyOnRead(false);
        // Uses the CiMetricKey key configuration, the same one ChangeDetectorCache uses.
        changeDetectorSettingsCfg.setKeyConfiguration(new CacheKeyConfiguration[]{MetricCacheFactory.getCacheKeyConfigutationForCiMetricKey()});

        // With the default true on-heap caching is enabled, and when false the setting is not
        // touched.
        boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
        if (onHeap) {
            changeDetectorSettingsCfg.setOnheapCacheEnabled(true);
        }

        boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
        // FULL_SYNC applies unless the flag is false, which leaves the synchronization mode unset.
        if (cacheWriteSync) {
            changeDetectorSettingsCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
        }

        boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
        // Cache statistics are enabled only when collect_ignite_cache_statistics is true; the
        // default is false.
        if (collectCacheStatistics) {
            changeDetectorSettingsCfg.setStatisticsEnabled(true);
        }

        return changeDetectorSettingsCfg;
    }
}
