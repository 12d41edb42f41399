/*
 * Builds the Ignite configuration for a partitioned cache named "anomalySettings" that maps a
 * CiMetricKey to AnomalyScoreSettings. The two constructors differ only in passing the initialize
 * flag through to IgniteBaseCache; getCacheConfiguration sets the fixed options and reads three
 * boolean settings from MetricFactory's config.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.sa.metric.common.model.CiMetricKey;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * AnomalyScoreSettingsCache
 */
@Deprecated
public class AnomalyScoreSettingsCache extends IgniteBaseCache<CiMetricKey, AnomalyScoreSettings> {

	public AnomalyScoreSettingsCache() {
		super("anomalySettings");
	}
	
	public AnomalyScoreSettingsCache(boolean initialize) {
		super("anomalySettings", initialize);
	}

    @Override
    protected CacheConfiguration<CiMetricKey, AnomalyScoreSettings> getCacheConfiguration() {
    	
		CacheConfiguration<CiMetricKey, AnomalyScoreSettings> anomSettingCacheCfg = new CacheConfiguration<>();
		anomSettingCacheCfg.setCacheMode(CacheMode.PARTITIONED);
		anomSettingCacheCfg.setBackups(1);
		anomSettingCacheCfg.setCopyOnRead(false);
		// The CiMetricKey affinity setup comes from MetricCacheFactory, the same call the
		// CiMetricKey calculator cache uses.
		anomSettingCacheCfg.setKeyConfiguration(new CacheKeyConfiguration[]{MetricCacheFactory.getCacheKeyConfigutationForCiMetricKey()});
		
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap) {
			anomSettingCacheCfg.setOnheapCacheEnabled(true);
			
		}

		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			anomSettingCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
		// Statistics default to off, unlike the on-heap and write-sync settings, so collection
		// must be enabled explicitly in config.
		if (collectCacheStatistics) {
			anomSettingCacheCfg.setStatisticsEnabled(true);
		}
		
		return anomSettingCacheCfg;
	}

}
