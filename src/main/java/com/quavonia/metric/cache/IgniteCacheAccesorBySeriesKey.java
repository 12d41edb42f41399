/*
 * Pairs a legacy CiMetricKey cache with a SeriesKey cache through CacheAccessor, converting new
 * keys to old ones.
 */
package com.quavonia.metric.cache;

import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.sa.metric.common.model.CiMetricKey;
import com.snc.sa.metric.common.model.SeriesKey;

/**
 *
 * Forwards requests directly to ignite cache
 *
 */
public class IgniteCacheAccesorBySeriesKey<V> extends CacheAccessor<CiMetricKey, SeriesKey, V> {
	public IgniteCacheAccesorBySeriesKey(IgniteBaseCache<CiMetricKey, V> legacyCache, IgniteBaseCache<SeriesKey, V> cache) {
		super(legacyCache, cache);
	}

	@Override
	public CiMetricKey getOldKeyFromNew(SeriesKey newKey) {
		// Only the CI sys id and metric type id carry over into the legacy key.
		return new CiMetricKey(newKey.getCiSysId(), newKey.getMetricTypeId());
	}
}
