/*
 * Holds a source metric type record, its active flag and an anomaly detection action level, and is
 * built from JSON through the annotated constructor. The level arrives as a string and is turned
 * into an AnomalyDetectionActionLevel once, at construction.
 */
package com.quavonia.metric.cache.model;

import com.glide.util.StringUtil;
import com.snc.sa.metric.common.model.AnomalyDetectionActionLevel;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Cache entry for a source metric type, including its anomaly detection action level.
 *
 */
public class SourceMetricTypeCacheEntry extends BaseCacheEntry {

	private String fSource;
	/**
	 * The flag is stored as a primitive, so isActive boxes it and setIsActive unboxes its
	 * argument, which must be non-null.
	 */
	private boolean fIsActive;
	private String fType;
	private String fMonitoredObjType;
	private AnomalyDetectionActionLevel fADActionLevel;
	
	public String getSource() {
		return fSource;
	}

	public void setSource(String source) {
		fSource = source;
	}

	public Boolean isActive() {
		return fIsActive;
	}

	public void setIsActive(Boolean isActive) {
		fIsActive = isActive;
	}
	
	public String getType() {
		return fType;
	}

	public void setType(String type) {
		fType = type;
	}
	
	public String getMonitoredObjType() {
		return fMonitoredObjType;
	}

	public void setMonitoredObjType(String monitoredObjType) {
		fMonitoredObjType = monitoredObjType;
	}

	public AnomalyDetectionActionLevel getAnomalyDetectionActionLevel(){
		return fADActionLevel;
	}
	
	public void setAnomalyDetectionActionLevel(AnomalyDetectionActionLevel adActionLevel){
		fADActionLevel = adActionLevel;
	}
	
	public SourceMetricTypeCacheEntry(
			@JsonProperty("source")
			String source,
			@JsonProperty("active")
			Boolean isActive,
			@JsonProperty("type")
			String type,
			@JsonProperty("monitoredObjType")
			String monitoredObjType, 
			@JsonProperty("sysId")
			String sysId,
			@JsonProperty("anomalyDetectionActionLevel")
			String adActionLevel) { 
		super(sysId);
		this.fSource = source;
		// Unboxing here means a null active value throws NullPointerException.
		this.fIsActive = isActive;
		// A null type or monitored object type becomes an empty string, while source is stored as
		// given.
		this.fType = (type == null) ? ("") : (type);
		this.fMonitoredObjType = (monitoredObjType == null) ? ("") : (monitoredObjType);
		// A level that StringUtil.nil reports as nil maps to UNKNOWN without calling getType, and
		// any other string goes to getType.
		this.fADActionLevel = StringUtil.nil(adActionLevel) ? AnomalyDetectionActionLevel.UNKNOWN :
														  AnomalyDetectionActionLevel.getType(adActionLevel);
	}

}
