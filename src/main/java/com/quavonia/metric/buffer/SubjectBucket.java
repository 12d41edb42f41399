package com.quavonia.metric.buffer;

import com.google.common.collect.Maps;
import com.quavonia.metric.cache.SeriesAnomalyEntry;
import com.quavonia.metric.cache.SeriesChangeEntry;
import com.quavonia.metric.cache.SeriesValueEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one MetricBucket per metric type id for the subject named by fId. The concurrent map lets
 * buckets be added while reads iterate over it.
 */
public class SubjectBucket {
	
	protected String fId;
	
	protected Map<String, MetricBucket> fMetricBuckets;
	
	public SubjectBucket(String id) {
		fId = id;
		// ConcurrentHashMap rejects null keys, so a null metric type id makes getMetricBucket
		// throw NullPointerException.
		fMetricBuckets = new ConcurrentHashMap<>();
	}
	

	public String getId() {
		return fId;
	}
	
	/**
	 * Read metrics series values.
	 * 
	 * @param fromTime
	 * @param toTime
	 * @return metric observations keyed by metric type id
	 */
	protected Map<String, Map<Long, List<MetricObservation>>> readMetricsSeriesValues(long fromTime, long toTime) {

		// Result is a new HashMap owned by the caller. Iteration over the concurrent map is weakly
		// consistent, so a bucket added during the read may or may not appear. Every metric type
		// gets a key even when its range holds nothing.
		Map<String, Map<Long, List<MetricObservation>>> map = Maps.newHashMap();
		
		fMetricBuckets.forEach(
				(metricTypeId, metricBucket) -> {
					map.put(metricTypeId,  metricBucket.readMetricValues(fromTime, toTime));
				});
		
		return map;
	}

	/**
	 * Read anomaly info series values.
	 * 
	 * @param fromTime
	 * @param toTime
	 * @return anomaly info observations keyed by metric type id
	 */
	protected Map<String, Map<Long, List<AnomalyInfoObservation>>> readMetricsSeriesAnomalyInfoValues(long fromTime, long toTime) {

		Map<String, Map<Long, List<AnomalyInfoObservation>>> map = Maps.newHashMap();
		
		fMetricBuckets.forEach(
				(metricTypeId, metricBucket) -> {
					map.put(metricTypeId,  metricBucket.readAnomalyInfoValues(fromTime, toTime));
				});
		
		return map;
	}

	/**
	 * Read change info series values.
	 * 
	 * @param fromTime
	 * @param toTime
	 * @return change info observations keyed by metric type id
	 */
	protected Map<String, Map<Long, List<ChangeInfoObservation>>> readMetricsSeriesChangeInfoValues(long fromTime, long toTime) {

		Map<String, Map<Long, List<ChangeInfoObservation>>> map = Maps.newHashMap();
		
		fMetricBuckets.forEach(
				(metricTypeId, metricBucket) -> {
					map.put(metricTypeId,  metricBucket.readChangeInfoValues(fromTime, toTime));
				});
		
		return map;
	}
	
	/**
	 * Get metric bucket store for the given metric type.
	 * 
	 * @param metricTypeId
	 * @return the metric bucket, created if absent
	 */
	protected MetricBucket getMetricBucket(String metricTypeId) {
		MetricBucket metricBucket ;
		// The plain lookup serves the common case. Creation goes through computeIfAbsent so
		// concurrent callers for a new id all share a single bucket.
		if (fMetricBuckets.containsKey(metricTypeId)) {
			metricBucket = fMetricBuckets.get(metricTypeId);
		} else {
			metricBucket = fMetricBuckets.computeIfAbsent(metricTypeId, MetricBucket::new);
		}
		return metricBucket;
	}
	
	/**
	 * Convert map data of time series to List.
	 * 
	 * @param metricObservations
	 * @param entries
	 * @param ciId
	 * @param resourceId
	 */
	protected void convertMetricObsMapToList(Map<String, Map<Long, List<MetricObservation>>> metricObservations, List<SeriesValueEntry> entries, String ciId, String resourceId) {

		// Each observation becomes one entry. insertTime comes from the inner map key and the
		// series time from the observation. Output order follows the maps' iteration order, not
		// time.
		for (Map.Entry<String, Map<Long, List<MetricObservation>>> metricObs : metricObservations.entrySet()) {

			String metricTypeId = metricObs.getKey();
			Map<Long, List<MetricObservation>> metricTypeObs = metricObs.getValue();
			for (Map.Entry<Long, List<MetricObservation>> obs : metricTypeObs.entrySet()) {
				long insertTime = obs.getKey();
				List<MetricObservation> obsList = obs.getValue();
				for (MetricObservation ob : obsList) {
					// floatValue() narrows the stored value to float precision.
					SeriesValueEntry entry = new SeriesValueEntry(ciId, metricTypeId, resourceId, ob.getTime(), insertTime, ob.getValue().floatValue());
					entries.add(entry);
				}
			}
		}
		
	}
	
	/**
	 * Convert map data of anomalies to List.
	 * 
	 * @param anomalyObservations
	 * @param entries
	 * @param ciId
	 * @param resourceId
	 */
	protected void convertAnomalyObsMapToList(Map<String, Map<Long, List<AnomalyInfoObservation>>> anomalyObservations, List<SeriesAnomalyEntry> entries, String ciId, String resourceId) {

		for (Map.Entry<String, Map<Long, List<AnomalyInfoObservation>>> anomalyObs : anomalyObservations.entrySet()) {

			String metricTypeId = anomalyObs.getKey();
			Map<Long, List<AnomalyInfoObservation>> metricTypeObs = anomalyObs.getValue();
			for (Map.Entry<Long, List<AnomalyInfoObservation>> obs : metricTypeObs.entrySet()) {
				long insertTime = obs.getKey();
				List<AnomalyInfoObservation> obsList = obs.getValue();
				for (AnomalyInfoObservation ob : obsList) {
					SeriesAnomalyEntry entry = new SeriesAnomalyEntry(ciId, metricTypeId, resourceId, ob.getTime(), insertTime, ob.getValue());
					entries.add(entry);
				}
			}
		}
	
	}

	/**
	 * Convert map data of change time series points to List.
	 * 
	 * @param changeObservations
	 * @param entries
	 * @param ciId
	 * @param resourceId
	 */
	protected void convertChangeObsMapToList(Map<String, Map<Long, List<ChangeInfoObservation>>> changeObservations, List<SeriesChangeEntry> entries, String ciId, String resourceId) {

		for (Map.Entry<String, Map<Long, List<ChangeInfoObservation>>> changeObs : changeObservations.entrySet()) {

	    	String metricTypeId = changeObs.getKey();
			Map<Long, List<ChangeInfoObservation>> metricTypeObs = changeObs.getValue();
			for (Map.Entry<Long, List<ChangeInfoObservation>> obs : metricTypeObs.entrySet()) {
				long insertTime = obs.getKey();
				List<ChangeInfoObservation> obsList = obs.getValue();
				for (ChangeInfoObservation ob : obsList) {
					SeriesChangeEntry entry = new SeriesChangeEntry(ciId, metricTypeId, resourceId, ob.getTime(), insertTime, ob.getValue());
					entries.add(entry);
				}
			}
		}
	}


	/**
	 * This method checks if metrics data  buckets have any data.
	 * 
	 * @return true if data available, else false.
	 */
	protected boolean checkMetricBucketsForMetricData(long fromTime, long toTime) {
		// True as soon as one metric type has a non-empty inner map. A key mapped to an empty or
		// null map does not count. Every bucket is read in full before the check.
		Map<String, Map<Long, List<MetricObservation>>> metricValueObs = readMetricsSeriesValues(fromTime, toTime);
		for (Map.Entry<String, Map<Long, List<MetricObservation>>> obs : metricValueObs.entrySet()) {
			if (obs.getValue() != null && obs.getValue().size() > 0) {
				return true;
			}	
		}		
		return false;
	}
	
	/**
	 * This method checks if metrics anomaly buckets have any anomaly data.
	 * 
	 * @return true if data available, else false.
	 */
	protected boolean checkMetricBucketsForAnomalyData(long fromTime, long toTime) {
		// Same rule as checkMetricBucketsForMetricData, applied to anomaly observations.
		Map<String, Map<Long, List<AnomalyInfoObservation>>> metricAnomalyObs = readMetricsSeriesAnomalyInfoValues(fromTime, toTime);
		for (Map.Entry<String, Map<Long, List<AnomalyInfoObservation>>> obs : metricAnomalyObs.entrySet()) {
			if (obs.getValue() != null && obs.getValue().size() > 0) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * This method checks if metrics change data buckets have any change data.
	 * 
	 * @return true if data available, else false.
	 */
	protected boolean checkMetricBucketsForChangeData(long fromTime, long toTime) {
		// Same rule as checkMetricBucketsForMetricData, applied to change observations.
		Map<String, Map<Long, List<ChangeInfoObservation>>> metricChangeObs = readMetricsSeriesChangeInfoValues(fromTime, toTime);
		for (Map.Entry<String, Map<Long, List<ChangeInfoObservation>>> obs : metricChangeObs.entrySet()) {
			if (obs.getValue() != null && obs.getValue().size() > 0) {
				return true;
			}	
		}
		
		return false;
	}	

}
