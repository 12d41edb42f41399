/*
 * Carries the ChangeInfo for one CI metric, together with the CI sys id, the metric type id, the
 * source time and the insert time. Only the ids and the source time are checked, and only at
 * construction.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;
import com.snc.clotho.itom.metric.processor.ChangeInfo;

/**
 * Metric change value to cache (not the change detector state of series, just the value/timestamp pair that represents
 * the change)
 */
public class CiMetricChangeEntry {
	private String fCiSysId;
	private String fMetricTypeId;
	private ChangeInfo fChangeInfo;
	private long fInsertTime;
	private long fSourceTime;

	public CiMetricChangeEntry(String ciSysId, String metricTypeId, long sourceTime, ChangeInfo info,
			long insertTime) {
		Preconditions.checkNotNull(ciSysId, "ciId must be not null");
		Preconditions.checkNotNull(metricTypeId, "metricTypeId must be not null");
		// Only sourceTime must be positive; a null info and any insertTime, including 0 or
		// negative, are accepted here, unlike the anomaly entry.
		Preconditions.checkArgument(sourceTime > 0, "sourceTime must be > 0");

		fCiSysId = ciSysId;
		fMetricTypeId = metricTypeId;
		fChangeInfo = info;
		fSourceTime = sourceTime;
		fInsertTime = insertTime;
	}

	public String getCiSysId() {
		return fCiSysId;
	}

	public ChangeInfo getChangeInfo() {
		return fChangeInfo;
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
	 * These setters skip even the constructor's checks, so a null id can be stored after
	 * construction.
	 */
	public void setCiSysId(String ciId) {
		fCiSysId = ciId;
	}

	public void setMetricTypeId(String metricTypeId) {
		fMetricTypeId = metricTypeId;
	}

	public void setChangeInfo(ChangeInfo info) {
		fChangeInfo = info;
	}

	public void setSourceTime(long timestamp) {
		fSourceTime = timestamp;
	}

	public void setInsertTime(long timestamp) {
		fInsertTime = timestamp;
	}

}
