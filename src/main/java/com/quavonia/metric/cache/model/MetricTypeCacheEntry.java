/*
 * Holds a metric type's source, type, monitored object type and source metric type name under a
 * sys_id, and is built from JSON through the annotated constructor.
 */
package com.quavonia.metric.cache.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class MetricTypeCacheEntry extends BaseCacheEntry {

	private String fSource;
	private String fSourceMetricTypeName;
	private String fType;
	private String fMonitoredObjType;
	
	public String getSource() {
		return fSource;
	}


	public String getSourceMetricTypeName() {
		return fSourceMetricTypeName;
	}


	public void setSource(String source) {
		fSource = source;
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

	public MetricTypeCacheEntry(
			@JsonProperty("source")
			String source,
			@JsonProperty("type")
			String type,
			@JsonProperty("monitoredObjType")
			String monitoredObjType, 
			@JsonProperty("sysId")
			String sysId,
			@JsonProperty("sourceMetricTypeName")
			String sourceMetricTypeName) { 
		// The sys_id goes to BaseCacheEntry, which stores it as given, including null.
		super(sysId);
		this.fType = type;
		// A null source, monitored object type or source metric type name becomes an empty string,
		// while type is stored as given and may stay null; the setters store null unchanged.
		this.fSource = (source == null) ? ("") : (source);
		this.fMonitoredObjType = (monitoredObjType == null) ? ("") : (monitoredObjType);
		this.fSourceMetricTypeName = (sourceMetricTypeName == null) ? ("") : (sourceMetricTypeName);
	}

}
