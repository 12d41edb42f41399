package com.quavonia.metric.buffer;

import com.google.common.collect.Lists;
import com.quavonia.metric.cache.SeriesAnomalyEntry;
import com.quavonia.metric.cache.SeriesChangeEntry;
import com.quavonia.metric.cache.SeriesValueEntry;

import java.util.List;
import java.util.Map;

/**
 * Bucket whose id is the resource id. Each read flattens this bucket's observations into entries
 * tagged with the caller's ciId and this bucket's id as the resource id.
 */
final class ResourceBucket extends SubjectBucket {

	public ResourceBucket(String resourceId) {
		super(resourceId);
		
	}

	/**
	 * Returns the resource Id being stored in this bucket store.
	 * 
	 * @return the resource Id
	 */
	public String getResourceId() {
		return getId();
	}

	/**
	 * Read time series from this bucket store for the resource.
	 * 
	 * @param ciId
	 * @param fromTime
	 * @param toTime
	 * @return the series value entries
	 */
	public List<SeriesValueEntry> readSeriesValues(String ciId, long fromTime, long toTime) {
		List<SeriesValueEntry> entries = Lists.newArrayList();
		Map<String, Map<Long, List<MetricObservation>>> metricObservations = readMetricsSeriesValues(fromTime, toTime);
		// fId is passed as the resourceId argument, so every entry carries this bucket's id. An
		// empty bucket or range yields an empty list, never null.
		convertMetricObsMapToList(metricObservations, entries, ciId, fId);
		return entries;
	}

	/**
	 * Read time series anomaly infos from this bucket store for the resource.
	 * 
	 * @param ciId
	 * @param fromTime
	 * @param toTime
	 * @return the series anomaly entries
	 */
	public List<SeriesAnomalyEntry> readSeriesAnomalyInfos(String ciId, long fromTime, long toTime) {
		List<SeriesAnomalyEntry> entries = Lists.newArrayList();
		Map<String, Map<Long, List<AnomalyInfoObservation>>> anomalyObservations = readMetricsSeriesAnomalyInfoValues(fromTime, toTime);
		// Same flattening as readSeriesValues, but each entry keeps the anomaly observation's
		// value unchanged.
		convertAnomalyObsMapToList(anomalyObservations, entries, ciId, fId);
		return entries;
	}

	/**
	 * Read time series change infos from this bucket store for the resource.
	 * 
	 * @param ciId
	 * @param fromTime
	 * @param toTime
	 * @return the series change entries
	 */
	public List<SeriesChangeEntry> readSeriesChangeInfos(String ciId, long fromTime, long toTime) {
		List<SeriesChangeEntry> entries = Lists.newArrayList();
		Map<String, Map<Long, List<ChangeInfoObservation>>> changeObservations = readMetricsSeriesChangeInfoValues(fromTime, toTime);
		// Same flattening as readSeriesValues, but each entry keeps the change observation's value
		// unchanged.
		convertChangeObsMapToList(changeObservations, entries, ciId, fId);
		return entries;
	}
}
