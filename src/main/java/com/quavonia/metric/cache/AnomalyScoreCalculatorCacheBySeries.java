/*
 * Builds the Ignite configuration for a partitioned cache named "anomalyCalculatorsBySeries"
 * holding one AnomalyScoreCalculator per SeriesKey. Apart from the key type and its affinity setup
 * from MetricCacheFactory, the settings match the CiMetricKey calculator cache: one backup, no
 * copy on read, and config-driven on-heap storage, write sync and statistics.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;
import com.snc.sa.metric.common.model.SeriesKey;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * AnomalyScoreCalculatorCacheBySeries
 * This cache stores the AnomalyScoreCalculator for each CI-metric series.
 */
public class AnomalyScoreCalculatorCacheBySeries extends IgniteBaseCache<SeriesKey, AnomalyScoreCalculator> {

	public AnomalyScoreCalculatorCacheBySeries() {
		super("anomalyCalculatorsBySeries");
	}
	
	public AnomalyScoreCalculatorCacheBySeries(boolean initialize) {
		super("anomalyCalculatorsBySeries", initialize);
	}

    @Override
    protected CacheConfiguration<SeriesKey, AnomalyScoreCalculator> getCacheConfiguration() {
    	
		CacheConfiguration<SeriesKey, AnomalyScoreCalculator> anomCalcCacheCfg = new CacheConfiguration<>();
		anomCalcCacheCfg.setCacheMode(CacheMode.PARTITIONED);
		// One backup per partition keeps an entry available if the node holding its primary copy
		// leaves.
		anomCalcCacheCfg.setBackups(1);
		anomCalcCacheCfg.setCopyOnRead(false);
		anomCalcCacheCfg.setKeyConfiguration(new CacheKeyConfiguration[]{MetricCacheFactory.getCacheKeyConfigutationForSeriesKey()});
		
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap) {
			anomCalcCacheCfg.setOnheapCacheEnabled(true);
			
		}

		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			// FULL_SYNC makes a write return only after both primary and backup copies are
			// updated; the setting defaults to true, so a missing key selects this mode.
			anomCalcCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
		if (collectCacheStatistics) {
			anomCalcCacheCfg.setStatisticsEnabled(true);
		}
		
		return anomCalcCacheCfg;
	}

}
