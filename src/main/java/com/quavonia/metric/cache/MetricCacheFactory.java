/*
 * Holds a process-wide registry of named metric caches, built lazily on the first lookup and then
 * shared by all callers. init creates one instance of each cache type under a fixed string name,
 * and getMetricCache and getTableNames build the registry if needed. Other caches, such as
 * Metric2CICache, fetch their peers from it by name. closeAll and closeAllDataStreamer fan out to
 * every registered cache, and two helpers describe affinity-key settings that place the entries
 * for one CI on the same node.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.quavonia.mid.cluster.cache.IBaseCache;

import java.util.HashMap;
import java.util.Set;

import org.apache.ignite.cache.CacheKeyConfiguration;

public class MetricCacheFactory {
    /**
     * Null until init runs; lookups and init hold the class lock, while the two close methods read
     * the field without it.
     */
    private static HashMap<String, IBaseCache<?, ?>> fNameToCache = null;

    /**
     * Each call builds a fresh map with new instances of all twenty caches. Callers that hold
     * earlier instances keep them, and those instances are not closed here.
     */
    public static synchronized void init() {
        fNameToCache = Maps.newHashMap();
        RouteMetricByCiCache routeMetricByCiCache = new RouteMetricByCiCache();
        fNameToCache.put("routeMetricsByCi", routeMetricByCiCache);

        AnomalyScoreSettingsCache anomalyScoreSettingsCache = new AnomalyScoreSettingsCache();
        fNameToCache.put("anomalySettings", anomalyScoreSettingsCache);

        AnomalyScoreCalculatorCache anomalyScoreCalculatorCache = new AnomalyScoreCalculatorCache();
        fNameToCache.put("anomalyCalculators", anomalyScoreCalculatorCache);

        ChangeDetectorSettingsCache changeDetectorSettingsCache = new ChangeDetectorSettingsCache();
        fNameToCache.put("changeDetectorSettings", changeDetectorSettingsCache);

        ChangeDetectorCache changeDetectorCache = new ChangeDetectorCache();
        fNameToCache.put("changeDetectors", changeDetectorCache);

        EnabledMetricCache enabledMetricCache = new EnabledMetricCache();
        fNameToCache.put("enabledMetrics", enabledMetricCache);

        CiTypeCache ciTypeCache = new CiTypeCache();
        fNameToCache.put("ciType", ciTypeCache);

        ResourceTypeCache resourceTypeCache = new ResourceTypeCache();
        fNameToCache.put("resourceType", resourceTypeCache);

        CiTypeToMetricSchemaCache metricSchemaCache = new CiTypeToMetricSchemaCache();
        fNameToCache.put("ciTypeToMetricSchema", metricSchemaCache);

        CiToLastSentTimeCache ciToLastSentTimeCache = new CiToLastSentTimeCache();
        fNameToCache.put("ciToLastSentTime", ciToLastSentTimeCache);

		TimeSeriesModelCache modelCache = new TimeSeriesModelCache();
		fNameToCache.put("timeSeriesModelCache", modelCache);

        AnomalyScoreCalculatorCacheBySeries newScoreCalcCache = new AnomalyScoreCalculatorCacheBySeries();
        fNameToCache.put("anomalyCalculatorsBySeries", newScoreCalcCache);

		AnomalyScoreCalculatorInMemoryCache newInMemoryScoreCalcCache = new AnomalyScoreCalculatorInMemoryCache();
		fNameToCache.put("anomalyCalculatorsBySeriesInMemory", newInMemoryScoreCalcCache);

		AnomalyScoreSettingsCacheBySeries newAnomalySettCache = new AnomalyScoreSettingsCacheBySeries();
        fNameToCache.put("anomalySettingsBySeries", newAnomalySettCache);

        AnomalyScoreSettingsInMemoryCache anomalyScoreSettingsInMemoryCache = new AnomalyScoreSettingsInMemoryCache();
        fNameToCache.put("anomalySettingsBySeriesInMemory", anomalyScoreSettingsInMemoryCache);

        ChangeDetectorSettingsCacheBySeries newChangeDetectorSettingsCache = new ChangeDetectorSettingsCacheBySeries();
        fNameToCache.put("changeDetectorSettingsBySeries", newChangeDetectorSettingsCache);

		ChangeDetectorSettingsInMemoryCache changeDetectorSettingsInMemoryCache = new ChangeDetectorSettingsInMemoryCache();
		fNameToCache.put("changeDetectorSettingsInMemory", changeDetectorSettingsInMemoryCache);

        ChangeDetectorCacheBySeries newChangeDetectorCache = new ChangeDetectorCacheBySeries();
        fNameToCache.put("changeDetectorsBySeries", newChangeDetectorCache);

		ChangeDetectorInMemoryCache changeDetectorInMemoryCache = new ChangeDetectorInMemoryCache();
		fNameToCache.put("changeDetectorsInMemory", changeDetectorInMemoryCache);

        EnabledMetricCacheBySeries newEnabledMetricCache = new EnabledMetricCacheBySeries();
        fNameToCache.put("enabledMetricsBySeries", newEnabledMetricCache);
    }

    public static synchronized Set<String> getTableNames() {
        if (fNameToCache == null) {
            init();
        }
        // Returns the map's live key view; if init runs again, this set still belongs to the
        // replaced map.
        return fNameToCache.keySet();
    }

    public static synchronized IBaseCache<?, ?> getMetricCache(String cacheName) {
        if (fNameToCache == null) {
            init();
        }
        // An unknown name fails with an IllegalArgumentException from Guava Preconditions rather
        // than returning null.
        Preconditions.checkArgument(fNameToCache.containsKey(cacheName));
        return fNameToCache.get(cacheName);
    }

    public static void closeAll() {
        // The caches are closed but stay registered, so later lookups return the closed instances.
        if (fNameToCache != null) fNameToCache.forEach((name, cache) -> cache.close());
    }

    public static void closeAllDataStreamer() {
        // Precondition: a lookup or init must have built the registry first, because the field is
        // read here without a null check. Each cache is asked to close its streamer with cancel
        // set to true.
        fNameToCache.forEach((name, cache) -> cache.closeStreamer(true));
    }

    public static CiTypeCache getCiTypeCache() {
        return (CiTypeCache) getMetricCache("ciType");
    }

    public static CacheKeyConfiguration getCacheKeyConfigutationForCiMetricKey() {
        CacheKeyConfiguration keyConfig = new CacheKeyConfiguration();
        // Ignite places cache entries by the affinity field rather than the whole key, so all
        // metric keys for one CI sys_id land on the same node.
        keyConfig.setTypeName("com.snc.sa.metric.common.model.CiMetricKey");
        keyConfig.setAffinityKeyFieldName("fCiSysId");
        return keyConfig;
    }

    public static CacheKeyConfiguration getCacheKeyConfigutationForSeriesKey() {
        CacheKeyConfiguration keyConfig = new CacheKeyConfiguration();
        // The same rule applies to series keys: their placement follows the CI sys_id field.
        keyConfig.setTypeName("com.snc.sa.metric.common.model.SeriesKey");
        keyConfig.setAffinityKeyFieldName("fCiSysId");
        return keyConfig;
    }
}
