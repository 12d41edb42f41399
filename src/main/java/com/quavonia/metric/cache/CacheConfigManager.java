/*
 * Pushes the connection login timeout and maximum pool size from the metric Config to each managed
 * BaseCache, which here is only the time-series cache from MetricFactory.
 */
package com.quavonia.metric.cache;

import com.google.common.collect.Lists;
import com.quavonia.metric.Config;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.config.IUpdateListener;
import com.snc.sa.metric.common.model.SeriesKey;

import java.util.List;
import java.util.Set;

/**
 * Handles managing configurations for cache objects.
 */
public class CacheConfigManager implements IUpdateListener {

    private Config fConfig;
    private List<BaseCache> fCacheList = Lists.newArrayList();

    public CacheConfigManager(Config config) {
        fConfig = config;
        fConfig.register(this);
        fCacheList.add(MetricFactory.getTimeSeriesCache());

        // Applies the current values at once; the argument is ignored, so null is passed.
        configUpdated(null);
    }

    @Override
    public void configUpdated(Set<SeriesKey> unused) {
        // Read again on every config update and applied to every cache in the list.
        int connectionLoginTimeoutSecs = fConfig.valueAsInteger("connection_login_timeout_secs");
        int maxPoolConnectionsSize = fConfig.valueAsInteger("max_pool_connections_size");

        for (BaseCache cache : fCacheList) {
            cache.setConnectionLoginTimeout(connectionLoginTimeoutSecs);
            cache.setMaxPoolConections(maxPoolConnectionsSize);
        }
    }
}
