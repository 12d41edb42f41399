/*
 * Keys LocalLevelChangeDetector values by SeriesKey in an InMemoryCache named
 * changeDetectorsInMemory, passing that name to the superclass from both constructors.
 */
package com.quavonia.metric.cache;

import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.sa.metric.common.model.SeriesKey;

public class ChangeDetectorInMemoryCache extends InMemoryCache<SeriesKey, LocalLevelChangeDetector> {

    public ChangeDetectorInMemoryCache() {
        super("changeDetectorsInMemory");
    }

    public ChangeDetectorInMemoryCache(boolean initialize) {
        super("changeDetectorsInMemory", initialize);
    }
}
