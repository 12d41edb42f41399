package com.quavonia.metric.cache;

import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;
import com.snc.sa.metric.common.model.SeriesKey;

/**
 * AnomalyScoreCalculatorInMemoryCache
 * This cache stores the AnomalyScoreCalculator for each CI-metric series in in-memory cache
 * Used when data is not being persisted to Ignite cache.
 *
 */
public class AnomalyScoreCalculatorInMemoryCache extends InMemoryCache<SeriesKey, AnomalyScoreCalculator> {

    /**
     * Keyed by SeriesKey like AnomalyScoreCalculatorCacheBySeries, but held in local memory under
     * its own cache name rather than in Ignite.
     */
    public AnomalyScoreCalculatorInMemoryCache() {
        super("anomalyCalculatorsBySeriesInMemory");
    }

    public AnomalyScoreCalculatorInMemoryCache(boolean initialize) {
        super("anomalyCalculatorsBySeriesInMemory", initialize);
    }
}
