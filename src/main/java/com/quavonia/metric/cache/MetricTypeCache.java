/*
 * Holds metric type records keyed by sys_id. They are built from JSON rows whose source metric
 * type fields arrive under dotted keys. Both insert paths parse rows the same way:
 * insertOrUpdateRecord writes with put, while insertUsingStreamer queues the entry on the base
 * class's streamer. getMetricTypeIdsBySourceMetricType scans every entry to collect the sys_id
 * keys whose source, source metric type name and monitored object type match.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.cache.model.MetricTypeCacheEntry;

import java.util.List;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.json.JSONObject;

public class MetricTypeCache extends MetricRegistrationGenericCache<String, MetricTypeCacheEntry>{
    public MetricTypeCache(String tableName) {
        super(tableName);
    }
    public MetricTypeCache(String tableName,boolean initialize) {
        super(tableName,initialize);
    }

    @Override
    public void insertOrUpdateRecord(JSONObject jsonObj)
    {
        MetricTypeCacheEntry metricTypeCacheEntry = parseMetricType(jsonObj);
        put(metricTypeCacheEntry.getSysId(), metricTypeCacheEntry);
    }

    @Override
    public void insertUsingStreamer(JSONObject jsonObj)
    {
        MetricTypeCacheEntry metricTypeCacheEntry = parseMetricType(jsonObj);
        addToStream(metricTypeCacheEntry.getSysId(),metricTypeCacheEntry);
    }

    public MetricTypeCacheEntry getMetricType(String metricTypeSysId)
    {
        return get(metricTypeSysId);
    }

    /**
     * All three fields are compared case-insensitively. The result lists keys in scan order and is
     * empty when nothing matches.
     */
    public List<String> getMetricTypeIdsBySourceMetricType(String source, String sourceMetricTypeName, String monitoringObject) {
        ScanQuery<String, MetricTypeCacheEntry> scan = new ScanQuery<>(new IgniteBiPredicate<String, MetricTypeCacheEntry>() {
            @Override
            public boolean apply(String key, MetricTypeCacheEntry value) {
                return value.getSource().equalsIgnoreCase(source) && value.getSourceMetricTypeName().equalsIgnoreCase(sourceMetricTypeName)
                        && value.getMonitoredObjType().equalsIgnoreCase(monitoringObject);
            }
        });
        List<Cache.Entry<String, MetricTypeCacheEntry>> cacheEntries = getCache().query(scan).getAll();
        return cacheEntries.stream().map(e -> e.getKey()).collect(Collectors.toList());
    }

    private MetricTypeCacheEntry parseMetricType(JSONObject jsonObj) {
        // optString yields an empty string for an absent field instead of throwing, so a partial
        // row still produces an entry.
        String sysId = jsonObj.optString("sys_id");
        String type = jsonObj.optString("metric_type");
        String source = jsonObj.optString("source_metric_type.source");
        String monObjType = jsonObj.optString("source_metric_type.monitored_obj_type");
        String sourceMetricTypeName = jsonObj.optString("source_metric_type.source_metric_type");
        return new MetricTypeCacheEntry(source, type, monObjType, sysId,sourceMetricTypeName);
    }


}
