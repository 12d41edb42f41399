/*
 * Defines a partitioned Ignite cache named ciToLastSentTime that maps a string key to a Long
 * timestamp. Its settings are built from three switches in MetricFactory's config.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

public class CiToLastSentTimeCache extends IgniteBaseCache<String, Long>
{
	/**
	 * Has only the no-argument constructor, so it has no way to pass an initialize flag.
	 */
	public CiToLastSentTimeCache()
	{
		super("ciToLastSentTime");
	}
	
	@Override
	protected CacheConfiguration<String, Long> getCacheConfiguration()
	{
		CacheConfiguration<String, Long> lastSentTimeCacheCfg = new CacheConfiguration<String, Long>();
		// One backup copy per entry; there is no key configuration, since plain String keys need
		// none.
		lastSentTimeCacheCfg.setCacheMode(CacheMode.PARTITIONED);
		lastSentTimeCacheCfg.setBackups(1);
		lastSentTimeCacheCfg.setCopyOnRead(false);
		
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap)
			lastSentTimeCacheCfg.setOnheapCacheEnabled(true);

		// When true, writes wait for primary and backup nodes; when false, Ignite's own default
		// mode stays.
		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync)
		{
			lastSentTimeCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}
		
		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
		if(collectCacheStatistics) {
			lastSentTimeCacheCfg.setStatisticsEnabled(true);
		}
		
		return lastSentTimeCacheCfg;
	}
}
