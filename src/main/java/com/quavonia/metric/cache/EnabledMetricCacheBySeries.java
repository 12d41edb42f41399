/*
 * Defines the partitioned Ignite cache enabledMetricsBySeries, which holds the same Boolean
 * enabled flag as enabledMetrics but is keyed by SeriesKey. An accessor such as
 * IgniteCacheAccesorBySeriesKey can pair it with the CiMetricKey cache. Its configuration follows
 * the same pattern, with the SeriesKey key configuration in place of the CiMetricKey one.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.sa.metric.common.model.SeriesKey;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Cache of enabled metrics (SeriesKey entity, boolean)
 *
 */
public class EnabledMetricCacheBySeries extends IgniteBaseCache<SeriesKey, Boolean> {
	public EnabledMetricCacheBySeries() {
		super("enabledMetricsBySeries");
	}

	public EnabledMetricCacheBySeries(boolean initialize) {
		super("enabledMetricsBySeries", initialize);
	}

	@Override
	protected CacheConfiguration<SeriesKey, Boolean> getCacheConfiguration() {
		CacheConfiguration<SeriesKey, Boolean> enabledMetricCacheCfg = new CacheConfiguration<SeriesKey, Boolean>();
		enabledMetricCacheCfg.setCacheMode(CacheMode.PARTITIONED);
		enabledMetricCacheCfg.setBackups(1);
		enabledMetricCacheCfg.setCopyOnRead(false);
		// Uses the SeriesKey key configuration, the same one the series-keyed change detector
		// cache uses.
		enabledMetricCacheCfg.setKeyConfiguration(new CacheKeyConfiguration[] { MetricCacheFactory.getCacheKeyConfigutationForSeriesKey() });

		// Flags default to on-heap true, write sync true and statistics false when absent from the
		// config.
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap)
			enabledMetricCacheCfg.setOnheapCacheEnabled(true);

		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			enabledMetricCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics",
				false);
		if (collectCacheStatistics) {
			enabledMetricCacheCfg.setStatisticsEnabled(true);
		}

		return enabledMetricCacheCfg;
	}
}
