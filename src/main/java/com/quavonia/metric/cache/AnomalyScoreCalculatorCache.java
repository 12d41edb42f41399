/*
 * Builds the Ignite configuration for a partitioned cache named "anomalyCalculators" that maps a
 * CiMetricKey to its AnomalyScoreCalculator. getCacheConfiguration fixes partitioning, one backup,
 * no copy on read and the CiMetricKey affinity setup, then reads three boolean settings from
 * MetricFactory's config for on-heap storage, full write sync and statistics.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;
import com.snc.sa.metric.common.model.CiMetricKey;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * AnomalyScoreCalculatorCache
 * This cache stores the AnomalyScoreCalculator for each ci-metric key.
 */
@Deprecated
public class AnomalyScoreCalculatorCache extends IgniteBaseCache<CiMetricKey, AnomalyScoreCalculator> {

	public AnomalyScoreCalculatorCache() {
		super("anomalyCalculators");
	}
	
	public AnomalyScoreCalculatorCache(boolean initialize) {
		super("anomalyCalculators", initialize);
	}

    @Override
    protected CacheConfiguration<CiMetricKey, AnomalyScoreCalculator> getCacheConfiguration() {
    	
		CacheConfiguration<CiMetricKey, AnomalyScoreCalculator> anomCalcCacheCfg = new CacheConfiguration<>();
		anomCalcCacheCfg.setCacheMode(CacheMode.PARTITIONED);
		anomCalcCacheCfg.setBackups(1);
		// Reads from the on-heap layer hand back the stored instance rather than a copy, so
		// mutating a returned calculator changes what later local reads see.
		anomCalcCacheCfg.setCopyOnRead(false);
		anomCalcCacheCfg.setKeyConfiguration(new CacheKeyConfiguration[]{MetricCacheFactory.getCacheKeyConfigutationForCiMetricKey()});
		
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		// Each flag only ever switches a feature on; when a setting is false the setter is skipped
		// and Ignite's own default stays in effect.
		if (onHeap) {
			anomCalcCacheCfg.setOnheapCacheEnabled(true);
			
		}

		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			anomCalcCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
		if (collectCacheStatistics) {
			anomCalcCacheCfg.setStatisticsEnabled(true);
		}
		
		return anomCalcCacheCfg;
	}

}
