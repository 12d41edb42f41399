package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Striped;
import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.sa.metric.common.model.SeriesKey;

import java.util.concurrent.locks.Lock;

import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Ignite cache of per-series models; get and put reject a null key or one without a CI sys id or
 * metric type id.
 */
public class TimeSeriesModelCache extends
		IgniteBaseCache<SeriesKey, CiMetricModelCacheEntry> {
	
	private static final int NUMBER_OF_LOCKS = 10;
	
	/**
	 * Keys hashing to the same stripe share a lock, so at most 10 distinct locks exist;
	 * lazyWeakLock creates them on demand and lets unused ones be collected.
	 */
	private Striped<Lock> fKeyLocks = Striped.lazyWeakLock(NUMBER_OF_LOCKS);

	public TimeSeriesModelCache() {
		super("timeSeriesModelCache");
	}

	public TimeSeriesModelCache(boolean initialize) {
		super("timeSeriesModelCache", initialize);
	}

	@Override
	protected CacheConfiguration<SeriesKey, CiMetricModelCacheEntry> getCacheConfiguration() {
		CacheConfiguration<SeriesKey, CiMetricModelCacheEntry> modelCacheCfg = new CacheConfiguration<>();
		modelCacheCfg.setCacheMode(CacheMode.PARTITIONED);
		// One backup copy per partition, so an entry survives the loss of a single node.
		modelCacheCfg.setBackups(1);
		// set the custom key config for SeriesKey object
		modelCacheCfg.setKeyConfiguration(new CacheKeyConfiguration[]{MetricCacheFactory.getCacheKeyConfigutationForSeriesKey()});
		// do not need copy on read because we never change them directly in the cache.
		modelCacheCfg.setCopyOnRead(false);

		//It is a good practice to use on-heap caching to reduce the amount of processing per entry.
		//This is especially good when the amount of data per entry is small but the volume of entries 
		//is high (thus deserialization is quite often).
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		// Only a true value changes the configuration; false leaves the Ignite default in place.
		if (onHeap) {
			modelCacheCfg.setOnheapCacheEnabled(true);
		}
		
		// Full synchronous write.
		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			modelCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		//collect cache statistics.
		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
		if (collectCacheStatistics) {
			modelCacheCfg.setStatisticsEnabled(true);
		}

		return modelCacheCfg;
	}
	
	@Override
	public CiMetricModelCacheEntry get(SeriesKey key) {
		Preconditions.checkArgument(key != null);
		Preconditions.checkArgument(StringUtil.notNil(key.getCiSysId()));
		Preconditions.checkArgument(StringUtil.notNil(key.getMetricTypeId()));
		return super.get(key);
	}
	
	@Override
	public void put(SeriesKey key, CiMetricModelCacheEntry entry) {
		Preconditions.checkArgument(key != null);
		Preconditions.checkArgument(StringUtil.notNil(key.getCiSysId()));
		Preconditions.checkArgument(StringUtil.notNil(key.getMetricTypeId()));
		Preconditions.checkArgument(entry != null);
		super.put(key, entry);
	}

	/**
	 * The same key always maps to the same lock, but different keys may share one. The lock is a
	 * plain JVM lock, so it orders threads on this node only, and callers must lock and unlock it
	 * themselves.
	 */
	public Lock getLock(SeriesKey key) {
		return fKeyLocks.get(key);
	}
}
