/*
 * Holds one metric data point: the CI system id, metric type id, float value, timestamp and
 * resource id, with the value and timestamp served through IDataValue. Every field has a setter,
 * and equals and hashCode both cover all five fields, so changing a point while it sits in a
 * hash-based set or as a map key leaves it unreachable there.
 */
package com.quavonia.metric.buffer;

import com.snc.clotho.itom.metric.IDataValue;

import org.apache.ignite.cache.affinity.AffinityKeyMapped;

public class TsPoint implements IDataValue {

	/**
	 * Marks the CI system id as the Ignite affinity key, so when a point is used as a cache key,
	 * Ignite places it by this id alone.
	 */
	@AffinityKeyMapped
	private String fCiSysId;
	private String fMetricTypeId;
	private float fValue;
	private long fTimestamp;
	private String fResourceId;
	
	/**
	 * Note the argument order: the timestamp comes second, before the metric type id, unlike the
	 * field order.
	 */
	public TsPoint(String ciSysId, long timestamp, String metricTypeId, float value, String resourceId) {
		fCiSysId = ciSysId;
		fMetricTypeId = metricTypeId;
		fValue = value;
		fTimestamp = timestamp;
		fResourceId = resourceId;
	}

	public String getCiSysId() {
		return fCiSysId;
	}
	
	@Override
	public float getValue() {
		return fValue;
	}
	
	public String getMetricTypeId() {
		return fMetricTypeId;
	}
	
	@Override
	public long getTimestamp() {
		return fTimestamp;
	}
	
	public String getResourceId() {
		return fResourceId;
	}
	
	public void setResourceId(String resourceId) {
		this.fResourceId = resourceId;
	}

	public void setCiSysId(String ciId) {
		this.fCiSysId = ciId;
	}	

	public void setMetricTypeId(String metricTypeId) {
		this.fMetricTypeId = metricTypeId;
	}	

	public void setValue(float metricValue) {
		this.fValue = metricValue;
	}	

	public void setTimestamp(long timestamp) {
		this.fTimestamp = timestamp;
	}	

	@Override
	public String toString() {
		return "Metric [Ci = " + fCiSysId + ", MetricType="+ fMetricTypeId + ", Value="+ fValue + ", Timestamp=" +
				fTimestamp + ", ResourceId="+ fResourceId +" ]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fCiSysId == null) ? 0 : fCiSysId.hashCode());
		result = prime * result + ((fMetricTypeId == null) ? 0 : fMetricTypeId.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, as
		// Long.hashCode does.
		result = prime * result + (int) (fTimestamp ^ (fTimestamp >>> 32));
		result = prime * result + Float.floatToIntBits(fValue);
		result = prime * result + ((fResourceId == null) ? 0 : fResourceId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TsPoint other = (TsPoint) obj;
		if (fCiSysId == null) {
			if (other.fCiSysId != null)
				return false;
		} else if (!fCiSysId.equals(other.fCiSysId))
			return false;
		if (fMetricTypeId == null) {
			if (other.fMetricTypeId != null)
				return false;
		} else if (!fMetricTypeId.equals(other.fMetricTypeId))
			return false;
		if (fResourceId == null) {
			if (other.fResourceId != null)
				return false;
		} else if (!fResourceId.equals(other.fResourceId))
			return false;
		if (fTimestamp != other.fTimestamp)
			return false;
		// Bit patterns are compared, matching hashCode, so NaN equals NaN while 0.0f and -0.0f
		// count as different values.
		if (Float.floatToIntBits(fValue) != Float.floatToIntBits(other.fValue))
			return false;
		return true;
	}
	
}
