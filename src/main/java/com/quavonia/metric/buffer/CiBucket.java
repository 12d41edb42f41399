/*
 * Buffers data for one CI. A metric value, anomaly info or change info with a blank resource id is
 * written to the CI's own metric bucket for its metric type. One with a resource id goes to a
 * per-resource bucket that is created on the first write. A read for a time window first gathers
 * the CI-level entries and then appends each resource bucket's entries, all into one list. CI
 * scores are kept apart in their own store, keyed by the time they arrive.
 */
package com.quavonia.metric.buffer;

import com.google.common.collect.Lists;
import com.quavonia.metric.cache.SeriesAnomalyEntry;
import com.quavonia.metric.cache.SeriesChangeEntry;
import com.quavonia.metric.cache.SeriesValueEntry;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.ChangeInfo;
import com.snc.sa.metric.common.model.ResourceMetricKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.helper.StringUtil;

final class CiBucket extends SubjectBucket {

    /**
     * Resource buckets are keyed by resource id. A ConcurrentHashMap lets writers add buckets
     * while readers iterate, and that iteration is weakly consistent: a bucket added during a read
     * may or may not be included.
     */
    private Map<String, ResourceBucket> fResourceBuckets = new ConcurrentHashMap<>();

    /**
     * Each CI has its own score store, but the size limit is the static one shared by all
     * CiScoreObservationStore instances.
     */
    private CiScoreObservationStore fCiScoreStore = new CiScoreObservationStore(); 
    
    public CiBucket(String ciId) {
        super(ciId);
    }

    public void writeMetricValue(TsPoint metric) {

        String resourceId = metric.getResourceId();
        // jsoup's isBlank treats null and whitespace-only strings as blank, so a resource id of "
        // " is written at CI level, not as a resource.
        if (StringUtil.isBlank(resourceId)) {
            MetricBucket metricBucket = getMetricBucket(metric.getMetricTypeId());
            metricBucket.writeMetricValue(metric);
        }
        else {
            // This creates the resource bucket on the first write for that resource id, then hands
            // the point to that resource's bucket for the metric type.
            getResourceBucket(resourceId).getMetricBucket(metric.getMetricTypeId()).writeMetricValue(metric);
        }
    }

    public void writeAnomalyInfo(ResourceMetricKey key, long timestamp, AnomalyInfo anomalyInfo) {

        String resourceId = key.getResourceId();
        if (StringUtil.isBlank(resourceId)) {
            MetricBucket metricBucket = getMetricBucket(key.getMetricTypeId());
            metricBucket.writeAnomalyInfo(timestamp, anomalyInfo);
        }
        else {
            getResourceBucket(resourceId).getMetricBucket(key.getMetricTypeId()).writeAnomalyInfo(timestamp, anomalyInfo);
        }
    }

    public void writeChangeInfo(ResourceMetricKey key, long timestamp, ChangeInfo changeInfo) {

        String resourceId = key.getResourceId();
        if (StringUtil.isBlank(resourceId)) {
            MetricBucket metricBucket = getMetricBucket(key.getMetricTypeId());
            metricBucket.writeChangeInfo(timestamp, changeInfo);
        }
        else {
            getResourceBucket(resourceId).getMetricBucket(key.getMetricTypeId()).writeChangeInfo(timestamp, changeInfo);
        }
    }

    /**
     * The list has no time order: CI-level entries come first, then the resource entries in map
     * iteration order.
     */
    public List<SeriesValueEntry> readSeriesValues(long fromTime, long toTime) {
        List<SeriesValueEntry> entries = Lists.newArrayList();

        // Read valueObservations for this CI's metrics
        Map<String, Map<Long, List<MetricObservation>>> metricObservations = this.readMetricsSeriesValues(fromTime, toTime);
        // The resource argument is null because these series belong to the CI itself, while the
        // resource buckets receive fId so that their entries still name this CI.
        convertMetricObsMapToList(metricObservations, entries, fId, null);

        // Read valueObservations for this CI's resources
        this.fResourceBuckets.forEach((resourceId, resourceBucket) -> {
            entries.addAll(resourceBucket.readSeriesValues(fId, fromTime, toTime));
        });

        return entries;
    }

    public List<SeriesAnomalyEntry> readSeriesAnomalyInfos(long fromTime, long toTime) {
        List<SeriesAnomalyEntry> entries = Lists.newArrayList();

        // Read anomalyObservations for this CI's metrics
        Map<String, Map<Long, List<AnomalyInfoObservation>>> anomalyObservations = this.readMetricsSeriesAnomalyInfoValues(fromTime, toTime);
        convertAnomalyObsMapToList(anomalyObservations, entries, fId, null);

        // Read anomalyObservations for this CI's resources
        this.fResourceBuckets.forEach((resourceId, resourceBucket) -> {
            entries.addAll(resourceBucket.readSeriesAnomalyInfos(fId, fromTime, toTime));
        });

        return entries;
    }

    public List<SeriesChangeEntry> readSeriesChangeInfos(long fromTime, long toTime) {
        List<SeriesChangeEntry> entries = Lists.newArrayList();

        // Read changeObservations for this CI's metrics
        Map<String, Map<Long, List<ChangeInfoObservation>>> changeObservations = this.readMetricsSeriesChangeInfoValues(fromTime, toTime);
        convertChangeObsMapToList(changeObservations, entries, fId, null);

        // Read changeObservations for this CI's resources
        this.fResourceBuckets.forEach((resourceId, resourceBucket) -> {
            entries.addAll(resourceBucket.readSeriesChangeInfos(fId, fromTime, toTime));
        });

        return entries;
    }

    public Map<Long, List<MetricObservation>> readCiScores(long fromTime, long toTime) {

        // Score keys are arrival times taken from System.currentTimeMillis(), so the window
        // selects scores by when they were written, not by their own timestamp.
        return this.fCiScoreStore.subMap(fromTime, toTime);
    }
    
    public void writeCiScore(CiScore score) {
        
        // Two scores written in the same millisecond share one key and are appended to the same
        // list, not overwritten. A score stamped 1000 that arrives at 5000 is stored under 5000.
        this.fCiScoreStore.put(System.currentTimeMillis(), new MetricObservation(score.getTimestamp(), score.getValue()));
    }
    
    public String getCiId() {
        return this.getId();
    }

    /**
     * Checks metric data first, then anomaly data, then change data, and stops at the first that
     * is found, so a CI that has only change data scans all three kinds.
     */
    public boolean hasData(long fromTime, long toTime) {
        return hasMetricData(fromTime, toTime) || hasAnomalyData(fromTime, toTime) || hasChangeData(fromTime, toTime);
    }

    private boolean hasMetricData(long fromTime, long toTime) {
        if (this.checkMetricBucketsForMetricData(fromTime, toTime)) {
            return true;
        }
        for (ResourceBucket resBucket : fResourceBuckets.values()) {
            if (resBucket.checkMetricBucketsForMetricData(fromTime, toTime)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasAnomalyData(long fromTime, long toTime) {
        if (this.checkMetricBucketsForAnomalyData(fromTime, toTime)) {
            return true;
        }
        for (ResourceBucket resBucket : fResourceBuckets.values()) {
            if (resBucket.checkMetricBucketsForAnomalyData(fromTime, toTime)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasChangeData(long fromTime, long toTime) {
        if (this.checkMetricBucketsForChangeData(fromTime, toTime)) {
            return true;
        }
        for (ResourceBucket resBucket : fResourceBuckets.values()) {
            if (resBucket.checkMetricBucketsForChangeData(fromTime, toTime)) {
                return true;
            }
        }
        return false;
    }

    private ResourceBucket getResourceBucket(String resourceId) {
        final ResourceBucket resourceBucket;

        if (fResourceBuckets.containsKey(resourceId)) {
            resourceBucket = fResourceBuckets.get(resourceId);
        }
        else {
            // computeIfAbsent adds the bucket atomically, so two threads writing the first point
            // for one resource still share a single bucket. The containsKey check before it only
            // spares the compute call when the bucket already exists.
            resourceBucket = fResourceBuckets.computeIfAbsent(resourceId, ResourceBucket::new);
        }
        return resourceBucket;
    }
}
