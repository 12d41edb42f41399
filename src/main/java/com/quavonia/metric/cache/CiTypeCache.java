/*
 * Defines a partitioned Ignite cache named ciType that maps one string to another. The
 * constructors pass the name, plus an optional initialize flag, to IgniteBaseCache.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * CI type cache
 *
 */
public class CiTypeCache extends IgniteBaseCache<String, String> {
	public CiTypeCache() {
		super("ciType");
	}

	public CiTypeCache(boolean initialize) {
		super("ciType", initialize);
	}

	@Override
	protected CacheConfiguration<String, String> getCacheConfiguration() {
		CacheConfiguration<String, String> ciType = new CacheConfiguration<String, String>();
		// Each entry has one backup, and reads may return the stored instance rather than a copy.
		ciType.setCacheMode(CacheMode.PARTITIONED);
		ciType.setBackups(1);
		ciType.setCopyOnRead(false);

		// The on-heap and write-sync flags default to true and statistics to false; a false flag
		// leaves the Ignite default.
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap)
			ciType.setOnheapCacheEnabled(true);

		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			ciType.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics",
				false);
		if (collectCacheStatistics) {
			ciType.setStatisticsEnabled(true);
		}

		return ciType;
	}
}
