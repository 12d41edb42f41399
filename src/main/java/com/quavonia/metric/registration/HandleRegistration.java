/*
 * Looks up a source's metric registration entry by source name in a cache that each instance takes
 * from the cache factory under the name sa_metric_registration.
 */
package com.quavonia.metric.registration;

import com.quavonia.metric.cache.MetricRegistrationCacheFactory;
import com.quavonia.metric.cache.MetricRegistrationGenericCache;
import com.quavonia.metric.cache.model.MetricRegistrationCacheEntry;

public class HandleRegistration implements IHandleRegistration {
	
	// Hash: Source name => MetricRegistrationCacheEntry
	@SuppressWarnings("unchecked")
	private MetricRegistrationGenericCache<String, MetricRegistrationCacheEntry> fSourceMetricRegistrationCache =
	(MetricRegistrationGenericCache<String, MetricRegistrationCacheEntry>)MetricRegistrationCacheFactory.getMetricCache("sa_metric_registration");
	
	@Override
	public MetricRegistrationCacheEntry getSourceRegistration(String source) {
		// A null result is handled by getActiveTypesForSql as if the source had an inactive
		// registration.
		return fSourceMetricRegistrationCache.get(source);
	}
	
}
