/*
 * Binds InMemoryCache to SeriesKey keys and ChangeDetectorSettings values under the fixed name
 * changeDetectorSettingsInMemory.
 */
package com.quavonia.metric.cache;

import com.snc.clotho.itom.analytics.common.stats.timeseries.ChangeDetectorSettings;
import com.snc.sa.metric.common.model.SeriesKey;

/**
 * 
 * A change detector settings cache as a in memory cache
 *
 */
public class ChangeDetectorSettingsInMemoryCache extends InMemoryCache<SeriesKey, ChangeDetectorSettings> {
	public ChangeDetectorSettingsInMemoryCache() {
		super("changeDetectorSettingsInMemory");
	}

	/**
	 * Uses the same name as the no-argument constructor and only adds the initialize flag passed
	 * through to InMemoryCache.
	 */
	public ChangeDetectorSettingsInMemoryCache(boolean initialize) {
		super("changeDetectorSettingsInMemory", initialize);
	}
}
