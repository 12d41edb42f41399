/*
 * Carries the AnomalyInfo found for one CI metric, together with the CI sys id, the metric type
 * id, the source time and the insert time. The constructor enforces all five inputs, while the
 * setters change fields with no checks.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;

/**
 * Metric anomaly to cache (the anomaly info of a series together with its source and insert times)
 */
public class CiMetricAnomalyEntry {
	private String fCiSysId;
	private String fMetricTypeId;
	private AnomalyInfo fAnomalyInfo;
	private long fInsertTime;
	private long fSourceTime;

	public CiMetricAnomalyEntry(String ciSysId, String metricTypeId, long sourceTime, AnomalyInfo info,
			long insertTime) {
		// Guava throws NullPointerException for a null id or info and IllegalArgumentException for
		// a time of 0 or below, e.g. sourceTime 0 fails before any field is set.
		Preconditions.checkNotNull(ciSysId, "ciId must be not null");
		Preconditions.checkNotNull(metricTypeId, "metricTypeId must be not null");
		Preconditions.checkArgument(sourceTime > 0, "sourceTime must be > 0");
		Preconditions.checkNotNull(info, "anomaly info must not be null");
		Preconditions.checkArgument(insertTime > 0, "insertTime must be > 0");

		fCiSysId = ciSysId;
		fMetricTypeId = metricTypeId;
		fAnomalyInfo = info;
		fSourceTime = sourceTime;
		fInsertTime = insertTime;
	}

	public String getCiSysId() {
		return fCiSysId;
	}

	public AnomalyInfo getAnomalyInfo() {
		return fAnomalyInfo;
	}

	public String getMetricTypeId() {
		return fMetricTypeId;
	}

	public long getSourceTimestamp() {
		return fSourceTime;
	}

	public long getInsertTime() {
		return fInsertTime;
	}

	/**
	 * Unlike the constructor, these setters accept null ids, null info and non-positive times.
	 */
	public void setCiSysId(String ciId) {
		fCiSysId = ciId;
	}

	public void setMetricTypeId(String metricTypeId) {
		fMetricTypeId = metricTypeId;
	}

	public void setAnomalyInfo(AnomalyInfo info) {
		fAnomalyInfo = info;
	}

	public void setSourceTime(long timestamp) {
		fSourceTime = timestamp;
	}

	public void setInsertTime(long timestamp) {
		fInsertTime = timestamp;
	}

}
