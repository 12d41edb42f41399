/*
 * Carries one float value for a CI metric, together with the CI sys id, the metric type id, the
 * source time and the insert time. Checks run only at construction.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;

/**
 * Metric value to cache (not the change detector state of series, just the value/timestamp pair)
 */
public class CiMetricValueEntry {
	private String fCiSysId;
	private String fMetricTypeId;
	private float fValue;
	private long fInsertTime;
	private long fSourceTime;

	public CiMetricValueEntry(String ciSysId, String metricTypeId, long sourceTime, float value, long insertTime) {
		Preconditions.checkNotNull(ciSysId, "ciId must be not null");
		Preconditions.checkNotNull(metricTypeId, "metricTypeId must be not null");
		// Only the ids and sourceTime are checked: null ids throw NullPointerException and
		// sourceTime 0 or below throws IllegalArgumentException; any float, including NaN, and any
		// insertTime pass.
		Preconditions.checkArgument(sourceTime > 0, "sourceTime must be > 0");

		fCiSysId = ciSysId;
		fMetricTypeId = metricTypeId;
		fValue = value;
		fSourceTime = sourceTime;
		fInsertTime = insertTime;
	}

	public String getCiSysId() {
		return fCiSysId;
	}

	public float getValue() {
		return fValue;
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
	 * Setters store their input unchecked, so they can undo the constructor's rules.
	 */
	public void setCiSysId(String ciId) {
		fCiSysId = ciId;
	}

	public void setMetricTypeId(String metricTypeId) {
		fMetricTypeId = metricTypeId;
	}

	public void setValue(float metricValue) {
		fValue = metricValue;
	}

	public void setSourceTime(long timestamp) {
		fSourceTime = timestamp;
	}

	public void setInsertTime(long timestamp) {
		fInsertTime = timestamp;
	}

}
