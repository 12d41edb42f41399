/*
 * Defines the Ignite cache ciTypeToMetricSchema, which maps a CI type string to its MetricSchema.
 * Unlike the other caches here it is replicated rather than partitioned, and the same three config
 * switches tune it.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.sa.metric.common.model.read.MetricSchema;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Cache of CI Type to metric schema
 */
public class CiTypeToMetricSchemaCache extends IgniteBaseCache<String, MetricSchema> {
	public CiTypeToMetricSchemaCache() {
		super("ciTypeToMetricSchema");
	}

	public CiTypeToMetricSchemaCache(boolean initialize) {
		super("ciTypeToMetricSchema", initialize);
	}

	@Override
	protected CacheConfiguration<String, MetricSchema> getCacheConfiguration() {
		CacheConfiguration<String, MetricSchema> metricSchemaCacheCfg = new CacheConfiguration<String, MetricSchema>();
		// REPLICATED puts a full copy on every node, so no backup count is set; lookups are served
		// locally.
		metricSchemaCacheCfg.setCacheMode(CacheMode.REPLICATED);
		metricSchemaCacheCfg.setCopyOnRead(false);
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap)
			metricSchemaCacheCfg.setOnheapCacheEnabled(true);

		// With FULL_SYNC a write on a replicated cache waits for every node holding the entry.
		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		if (cacheWriteSync) {
			metricSchemaCacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
		}

		// Statistics collection is off unless collect_ignite_cache_statistics is set to true.
		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics",
				false);
		if (collectCacheStatistics) {
			metricSchemaCacheCfg.setStatisticsEnabled(true);
		}

		return metricSchemaCacheCfg;
	}
}
