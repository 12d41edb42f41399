/*
 * Keeps one process-wide map from table name to the Ignite-backed registration caches, plus a
 * separate status cache. Each synchronized accessor builds everything through init() on first use,
 * so callers never need to call init themselves. Calling init again replaces every cache object
 * and the map itself. getMetricCache rejects unknown names, and callers can test a name first with
 * isValidTableName. closeAll and closeAllDataStreamer walk the same map without taking the class
 * lock.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.quavonia.metric.cache.model.BaseCacheEntry;

import java.util.HashMap;
import java.util.Set;

public class MetricRegistrationCacheFactory {
    public static final String SOURCE_METRIC_TYPE = "sa_source_metric_type";
    public static final String METRIC_TYPE = "sa_metric_type";
    public static final String EM_IMPACT_MAINT_CI = "em_impact_maint_ci";

    /**
     * Null until init runs; afterwards it holds the five table names registered in init.
     */
    private static HashMap<String,MetricRegistrationGenericCache<?,? extends BaseCacheEntry>> fNameToCache=null;
    private static MetricRegistrationCacheStatus fMetricStatus;

    public static synchronized void init()
    {
        fNameToCache = Maps.newHashMap();
        Metric2CICache saMetricMap = new Metric2CICache("sa_metric_map");
        fNameToCache.put("sa_metric_map", saMetricMap);
        SourceMetricTypeCache sourceMetricType = new SourceMetricTypeCache(SOURCE_METRIC_TYPE);
        fNameToCache.put(SOURCE_METRIC_TYPE, sourceMetricType);
        MetricTypeCache metricType = new MetricTypeCache(METRIC_TYPE);
        fNameToCache.put(METRIC_TYPE, metricType);
        MetricRegistrationCache metricRegistration = new MetricRegistrationCache("sa_metric_registration");
        fNameToCache.put("sa_metric_registration", metricRegistration);
        MetricMaintRegistrationCache impactMaintCI = new MetricMaintRegistrationCache(EM_IMPACT_MAINT_CI);
        fNameToCache.put(EM_IMPACT_MAINT_CI, impactMaintCI);
        // The status cache is held outside the map, so it never appears in getTableNames or
        // isValidTableName, and neither close method reaches it.
        fMetricStatus = new MetricRegistrationCacheStatus();
    }

    public static synchronized MetricRegistrationGenericCache<?, ? extends BaseCacheEntry> getMetricCache(String tableName){
        if (fNameToCache==null)
            init();
        // An unknown name throws IllegalArgumentException from checkArgument instead of returning
        // null.
        Preconditions.checkArgument(fNameToCache.containsKey(tableName));
        return fNameToCache.get(tableName);
    }

    public static synchronized boolean isValidTableName(String tableName){
        if (fNameToCache==null)
            init();
        return fNameToCache.containsKey(tableName);
    }

    public static synchronized Set<String> getTableNames()
    {
        if (fNameToCache==null)
            init();
        // Returns the map's live key view, not a copy; a later init() swaps in a new map, and a
        // view kept by a caller still refers to the old one.
        return  fNameToCache.keySet();
    }

    public static synchronized MetricRegistrationCacheStatus getMetricStatus(){
        if (fNameToCache==null)
            init();
        return fMetricStatus;
    }

    /**
     * Skips when nothing has been built yet.
     */
    public static void closeAll() {
        if (fNameToCache != null) fNameToCache.forEach((name, cache) -> cache.close());
    }

    public static void closeAllDataStreamer() {
        // Passes true to each registered cache's closeStreamer.
        fNameToCache.forEach((name, cache) -> cache.closeStreamer(true));
    }

    public static Metric2CICache getMetric2CiCache() {
        // The cast holds because init registers a Metric2CICache under "sa_metric_map".
        return (Metric2CICache)getMetricCache("sa_metric_map");
    }
}
