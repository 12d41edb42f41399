/*
 * Holds three separate observation stores for one metric series: values, anomaly infos and change
 * infos. Each write is keyed by the current time from TimeUtil, and the series' own timestamp is
 * kept inside the observation. A read returns the entries whose write-time key lies in [fromTime,
 * toTime), with fromTime included and toTime excluded.
 */
package com.quavonia.metric.buffer;

import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.ChangeInfo;
import com.snc.sa.analytics.common.util.TimeUtil;

import java.util.List;
import java.util.Map;

final class MetricBucket {

    private String fMetricTypeId;

    private MetricObservationStore fMetricStore;
    private AnomalyInfoObservationStore fAnomalyInfoStore;
    private ChangeInfoObservationStore fChangeInfoStore;

    public MetricBucket(String metricTypeId) {
        fMetricTypeId = metricTypeId;

        fMetricStore = new MetricObservationStore();
        fAnomalyInfoStore = new AnomalyInfoObservationStore();
        fChangeInfoStore = new ChangeInfoObservationStore();
    }

    public void writeAnomalyInfo(long timestamp, AnomalyInfo info) {
        // The key is the write time, not the anomaly time. An anomaly for time 1000 written when
        // getCurrentTime returns 5000 sits under key 5000, so the window [4000, 6000) finds it
        // while [900, 1100) does not.
        fAnomalyInfoStore.put(TimeUtil.getCurrentTime(), new AnomalyInfoObservation(timestamp, info));
    }

    public void writeChangeInfo(long timestamp, ChangeInfo changeInfo) {
        fChangeInfoStore.put(TimeUtil.getCurrentTime(), new ChangeInfoObservation(timestamp, changeInfo));
    }

    public void writeMetricValue(TsPoint metric) {
        // Only the point's timestamp and value are kept here. The CI, resource and metric type
        // live in the buckets above this one.
        fMetricStore.put(TimeUtil.getCurrentTime(), new MetricObservation(metric.getTimestamp(), metric.getValue()));
    }

    public Map<Long, List<MetricObservation>> readMetricValues(long fromTime, long toTime) {
        // subMap returns a view backed by the live store, so later writes and evictions show
        // through it. A fromTime greater than toTime throws IllegalArgumentException, which the
        // store logs and rethrows.
        return fMetricStore.subMap(fromTime, toTime);
    }

    public Map<Long, List<AnomalyInfoObservation>> readAnomalyInfoValues(long fromTime, long toTime) {
        return fAnomalyInfoStore.subMap(fromTime, toTime);
    }

    public Map<Long, List<ChangeInfoObservation>> readChangeInfoValues(long fromTime, long toTime) {
        return fChangeInfoStore.subMap(fromTime, toTime);
    }

    public String getMetricTypeId() {
        return fMetricTypeId;
    }
}
