/*
 * Inspects one named MID cache for debugging and reports its entry count and, when a key is given,
 * the serialized value stored under that key. process finds which factory owns the cache name,
 * checking the registration cache factory before the metric cache factory, fetches the cache,
 * converts the key text to the cache's key type where needed, and records results in one
 * MidCacheMessage built from the CacheKeyPair. Outcomes, caught exceptions included, are expressed
 * through the message's execution state and text rather than thrown.
 */
package com.quavonia.metric.debug;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.cache.CiTypeToMetricSchemaCache;
import com.quavonia.metric.cache.EnabledMetricCacheBySeries;
import com.quavonia.metric.cache.Metric2CICache;
import com.quavonia.metric.cache.MetricCacheFactory;
import com.quavonia.metric.cache.MetricRegistrationCache;
import com.quavonia.metric.cache.MetricRegistrationCacheFactory;
import com.quavonia.metric.cache.SourceMetricTypeCache;
import com.quavonia.metric.cache.model.SourceMetricTypeKey;
import com.quavonia.mid.cluster.cache.IBaseCache;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.metric.common.model.CacheKeyPair;
import com.snc.sa.metric.common.model.MetricDebugExecutionState;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.debug.MidCacheMessage;

public class MidCacheDebugger {

    private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    private String fCacheName;
    private String fCacheKey;
    private MidCacheMessage fMidCacheMessage;
    /**
     * Set by process to the cache fetched from the owning factory; null until then.
     */
    private IBaseCache<?, ?> fIgniteBaseCache;

    public MidCacheDebugger(CacheKeyPair cacheKey) {
        this.fCacheName = cacheKey.getCacheName();
        this.fCacheKey = cacheKey.getKey();
        this.fMidCacheMessage = new MidCacheMessage(cacheKey);
        this.fIgniteBaseCache = null;
    }

    @SuppressWarnings("unchecked")
    public MidCacheMessage process() {
        try {

            if (MetricRegistrationCacheFactory.getTableNames().contains(fCacheName)) {
                fIgniteBaseCache = getCacheFromFactory("MetricRegistrationCache");

                switch (fCacheName) {
                    case "sa_metric_map":
                        Metric2CICache metricMapCache = (Metric2CICache) fIgniteBaseCache;
                        setCacheInfo(metricMapCache, fCacheKey);
                        break;

                    case "sa_metric_registration":
                        MetricRegistrationCache metricRegistrationCache = (MetricRegistrationCache) fIgniteBaseCache;
                        setCacheInfo(metricRegistrationCache, fCacheKey);
                        break;

                    case "sa_source_metric_type":
                        SourceMetricTypeCache sourceMetricTypeCache = (SourceMetricTypeCache) fIgniteBaseCache;
                        SourceMetricTypeKey sourceMetricTypeKey = null;

                        // An empty key means count only; a non-empty key that fails plain
                        // deserialization is reported as FAILED instead of falling back to a
                        // count.
                        if (StringUtil.notNil(fCacheKey)) {
                            sourceMetricTypeKey = (SourceMetricTypeKey) AnalyticsUtil.deserializeObjectPlain(fCacheKey, SourceMetricTypeKey.class);
                        }
                        if (StringUtil.notNil(fCacheKey) && sourceMetricTypeKey == null) {
                            fMidCacheMessage.setExecutionMessage("Failed to deserialize source metric type key");
                            fMidCacheMessage.setExecutionState(MetricDebugExecutionState.FAILED);
                        } else {
                            setCacheInfo(sourceMetricTypeCache, sourceMetricTypeKey);
                        }

                        break;

                    default:
                        fMidCacheMessage.setExecutionState(MetricDebugExecutionState.UNDEFINED);
                        fMidCacheMessage.appendExecutionMessage(
                                String.format("This cache %s has not been implemented yet in the MidCacheDebugger MetricDebugProbe. ", fCacheName));
                        break;
                }

            } else if (MetricCacheFactory.getTableNames().contains(fCacheName)) {
                fIgniteBaseCache = getCacheFromFactory("MetricCache");

                switch (fCacheName) {

                    case "enabledMetricsBySeries":
                        EnabledMetricCacheBySeries enabledMetricCache = (EnabledMetricCacheBySeries) fIgniteBaseCache;
                        // Unlike the source metric type case, this uses non-plain deserialization
                        // and has no count-only path: any null result marks the request FAILED.
                        SeriesKey seriesKey = deserializeSeriesFromKey();
                        if (seriesKey == null) {
                            fMidCacheMessage.setExecutionMessage("Failed to deserialize series key");
                            fMidCacheMessage.setExecutionState(MetricDebugExecutionState.FAILED);
                        } else {
                            setCacheInfo(enabledMetricCache, seriesKey);
                        }
                        break;
                    case "ciTypeToMetricSchema":
                        CiTypeToMetricSchemaCache ciTypeToMetricSchemaCache = (CiTypeToMetricSchemaCache) fIgniteBaseCache;
                        setCacheInfo(ciTypeToMetricSchemaCache, fCacheKey);
                        break;

                    default:
                        fMidCacheMessage.setExecutionState(MetricDebugExecutionState.UNDEFINED);
                        fMidCacheMessage.appendExecutionMessage(
                                String.format("This cache %s has not been implemented yet in the MidCacheDebugger MetricDebugProbe. ", fCacheName));
                        break;
                }
            } else {
                // A name known to neither factory is reported as INVALID_INPUT, separate from
                // FAILED lookups.
                fMidCacheMessage.setExecutionState(MetricDebugExecutionState.INVALID_INPUT);
                fMidCacheMessage.appendExecutionMessage(String.format("This cache %s is not in any factory. ", fCacheName));
            }

        } catch (Exception ex) {
            // An exception, including a failed cast to the expected cache class or a failed cache
            // access, is logged and appended to the message that is then returned.
            String error = String.format("Failed to retrieve the cache %s. Error is %s. ", fCacheName, ex.toString());
            fLog.error(error);
            fMidCacheMessage.setExecutionState(MetricDebugExecutionState.FAILED);
            fMidCacheMessage.appendExecutionMessage(error);
        }

        return fMidCacheMessage;
    }

    private SeriesKey deserializeSeriesFromKey() {
        return (SeriesKey) AnalyticsUtil.deserializeObject(fCacheKey, SeriesKey.class);
    }

    /**
     * Returns null for an unrecognized factory name after a warning; process passes only the two
     * names handled here.
     */
    private IBaseCache<?, ?> getCacheFromFactory(String factoryName) {
        IBaseCache<?, ?> cache = null;

        switch (factoryName) {

            case "MetricRegistrationCache":
                cache = MetricRegistrationCacheFactory.getMetricCache(fCacheName);
                break;
            case "MetricCache":
                cache = MetricCacheFactory.getMetricCache(fCacheName);
                break;

            default:
                fLog.warn(String.format("Invalid cache factory %s provided to MidCacheDebugger", factoryName));
                break;
        }

        return cache;
    }

    /**
     * A null cache leaves count and state untouched. SUCCEED is set as soon as the count is read,
     * so it means the cache was reached, not that the key exists; key presence is signalled
     * separately by keyFound.
     */
    private <K, V> void setCacheInfo(IgniteBaseCache<K, V> cache, K key) {
        if (cache != null) {
            setCacheCount(cache.getCacheCount());
            if (key != null) {
                setKeyValue(cache.get(key));
            }
        }
    }

    private void setCacheCount(int cacheCount) {
        fMidCacheMessage.setCacheCount(cacheCount);
        fMidCacheMessage.setExecutionState(MetricDebugExecutionState.SUCCEED);
    }

    /**
     * A null entry leaves keyValue and keyFound as they were, which is how a missing key shows up.
     */
    private void setKeyValue(Object entry) {
        if (entry != null) {
            fMidCacheMessage.setKeyValue(AnalyticsUtil.serializeObjectPlain(entry));
            fMidCacheMessage.setKeyFound(true);
        }
    }

}
