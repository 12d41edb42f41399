/*
 * Adapts CacheAccessor for caches that both use SeriesKey; the legacy key equals the new key, so
 * migration looks up the same key in each.
 */
package com.quavonia.metric.cache;

import com.quavonia.mid.cluster.cache.IBaseCache;
import com.snc.sa.metric.common.model.SeriesKey;

public class CacheAccessorBySeriesKey<V> extends CacheAccessor<SeriesKey, SeriesKey, V> {
	public CacheAccessorBySeriesKey(IBaseCache<SeriesKey, V> legacyCache, IBaseCache<SeriesKey, V> cache) {
		super(legacyCache, cache); 
	}

	@Override
	public SeriesKey getOldKeyFromNew(SeriesKey newKey) {
		return newKey;
	}
}
