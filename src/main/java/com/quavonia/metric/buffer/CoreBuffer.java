/*
 * Buffers data in memory, keyed by CI sys id, and creates a CI bucket on the first write for a CI.
 * Writes of metric points, anomaly info and change info are routed by CI id. For anomaly and
 * change info, the series key is reduced to its resource and metric type before it reaches the CI
 * bucket. Reads and hasData for an unknown CI return an empty list or false and create no bucket.
 * removeCi drops one CI's buffered data, and clear drops all of it.
 */
package com.quavonia.metric.buffer;

import com.google.common.collect.Lists;
import com.quavonia.metric.cache.SeriesAnomalyEntry;
import com.quavonia.metric.cache.SeriesChangeEntry;
import com.quavonia.metric.cache.SeriesValueEntry;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.ChangeInfo;
import com.snc.sa.metric.common.model.ResourceMetricKey;
import com.snc.sa.metric.common.model.SeriesKey;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CoreBuffer {

    /**
     * A concurrent map lets writes for different CIs, reads and removals run from several threads
     * without outside locking.
     */
    private final ConcurrentHashMap<String, CiBucket> fCiBuckets = new ConcurrentHashMap<>();

    public void writeMetricValue(TsPoint metric) {
        CiBucket ciBucket = getCiBucket(metric.getCiSysId());
        ciBucket.writeMetricValue(metric);
    }

    public void writeAnomalyInfo(SeriesKey key, long timestamp, AnomalyInfo anomalyInfo) {
        CiBucket ciBucket = getCiBucket(key.getCiSysId());
        // The CI id is dropped here because the bucket already belongs to that CI, and only the
        // resource and metric type pick the series inside it.
        ciBucket.writeAnomalyInfo(new ResourceMetricKey(key.getResourceId(), key.getMetricTypeId()), timestamp, anomalyInfo);
    }

    public void writeChangeInfo(SeriesKey key, long timestamp, ChangeInfo changeInfo) {
        CiBucket ciBucket = getCiBucket(key.getCiSysId());
        ciBucket.writeChangeInfo(new ResourceMetricKey(key.getResourceId(), key.getMetricTypeId()), timestamp, changeInfo);
    }

    /**
     * This is the map's live key-set view, not a copy. It reflects later adds and removals, and
     * removing an id through it also removes that CI's bucket.
     */
    public Set<String> getMetricCis() {
        return this.fCiBuckets.keySet();
    }

    public void removeCi(String ciId) {
        fCiBuckets.remove(ciId);
    }

    public List<SeriesValueEntry> readSeriesValues(String ciId, long fromTime, long toTime) {
        // For an unknown CI, a new empty list is returned and no bucket is created, so reading
        // does not make the buffer grow.
        List<SeriesValueEntry> entries = Lists.newArrayList();

        CiBucket ciBucket = fCiBuckets.get(ciId);
        if (ciBucket == null) {
            return entries;
        }

        return ciBucket.readSeriesValues(fromTime, toTime);
    }

    public List<SeriesAnomalyEntry> readSeriesAnomalyInfos(String ciId, long fromTime, long toTime) {

        List<SeriesAnomalyEntry> entries = Lists.newArrayList();

        CiBucket ciBucket = fCiBuckets.get(ciId);
        if (ciBucket == null) {
            return entries;
        }

        return ciBucket.readSeriesAnomalyInfos(fromTime, toTime);
    }

    public List<SeriesChangeEntry> readSeriesChangeInfos(String ciId, long fromTime, long toTime) {

        List<SeriesChangeEntry> entries = Lists.newArrayList();

        CiBucket ciBucket = fCiBuckets.get(ciId);
        if (ciBucket == null) {
            return entries;
        }

        return ciBucket.readSeriesChangeInfos(fromTime, toTime);
    }

    /**
     * Returns false for a CI with no bucket. Otherwise the answer depends on whether any of its
     * stores holds data in the window.
     */
    public boolean hasData(String ciId, long fromTime, long toTime) {
        CiBucket ciBucket = fCiBuckets.get(ciId);
        if (ciBucket == null) {
            return false;
        }
        return ciBucket.hasData(fromTime, toTime);
    }

    private CiBucket getCiBucket(String ciSysId) {
        final CiBucket ciBucket;

        if (fCiBuckets.containsKey(ciSysId)) {
            ciBucket = fCiBuckets.get(ciSysId);
        }
        else {
            // computeIfAbsent adds the bucket atomically, so two threads writing the first point
            // for the same CI end up with one shared bucket.
            ciBucket = fCiBuckets.computeIfAbsent(ciSysId, CiBucket::new);
        }

        return ciBucket;

    }

    /**
     * Drops every CI bucket. Key-set views that were handed out earlier become empty too.
     */
    public void clear() {
        fCiBuckets.clear();
    }
}
