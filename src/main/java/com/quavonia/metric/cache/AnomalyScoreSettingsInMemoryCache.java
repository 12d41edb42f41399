package com.quavonia.metric.cache;

import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.sa.metric.common.model.SeriesKey;

/**
 * AnomalyScoreSettingsInMemoryCache
 * Used when data is not being persisted to Ignite cache.
 *
 */
public class AnomalyScoreSettingsInMemoryCache extends InMemoryCache<SeriesKey, AnomalyScoreSettings> {

    /**
     * Keyed by SeriesKey like AnomalyScoreSettingsCacheBySeries, but held in local memory under
     * its own cache name.
     */
    public AnomalyScoreSettingsInMemoryCache() {
        super("anomalySettingsBySeriesInMemory");
    }
    public AnomalyScoreSettingsInMemoryCache(boolean initialize) {
        super("anomalySettingsBySeriesInMemory", initialize);
    }
}
