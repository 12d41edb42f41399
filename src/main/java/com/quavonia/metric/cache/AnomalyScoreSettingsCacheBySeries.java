/*
 * Builds the Ignite configuration for a partitioned cache named "anomalySettingsBySeries" holding
 * AnomalyScoreSettings per SeriesKey, with one backup, no copy on read and SeriesKey affinity from
 * MetricCacheFactory. Whether entries are kept on heap, written with full sync and counted in
 * statistics depends on three boolean config settings read at the moment the configuration is
 * built.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.sa.metric.common.model.SeriesKey;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * AnomalyScoreSettingsCacheBySeries
 */
public class AnomalyScoreSettingsCacheBySeries extends IgniteBaseCache<SeriesKey, AnomalyScoreSettings> {

	public AnomalyScoreSettingsCacheBySeries() {
		super("anomalySettingsBySeries");
	}
	
	public AnomalyScoreSettingsCacheBySeries(boolean initialize) {
		super("anomalySettingsBySeries", initialize);
	}

    @Override
    protected CacheConfiguration<SeriesKey, AnomalyScoreSettings> getCacheConfiguration() {
    	
		CacheConfiguration<SeriesKey, AnomalyScoreSettings> anomSettingCacheCfg = new CacheConfiguration<>();
		anomSettingCacheCfg.setCacheMode(CacheMode.PARTITIONED);
		anomSettingCacheCfg.setBackups(1);
		// With copy on read off, a settings object read from the on-heap layer is the stored
		// instance itself, so changes to it show in later local reads.
		anomSettingCacheCfg.setCopyOnRead(false);
		anomSettingCacheCfg.setKeyConfiguration(new CacheKeyConfiguration[]{MetricCacheFactory.getCacheKeyConfigutationForSeriesKey()});
		
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap) {
			anomSettingCacheCfg.setOnheapCacheEnabled(true);
			
		}

		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			anomSettingCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
		if (collectCacheStatistics) {
			anomSettingCacheCfg.setStatisticsEnabled(true);
		}
		
		return anomSettingCacheCfg;
	}

}
