/*
 * Value key made of three strings (source, type and monitored object type), built by Jackson
 * through the annotated constructor. Equality and hash code cover all three fields, so keys built
 * from the same strings find the same cache entry.
 */
package com.quavonia.metric.cache.model;

import java.io.Serializable;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Key of the sa_source_metric_type cache: source, source metric type and monitored object type.
 */
public class SourceMetricTypeKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fSource;
	private String fType;
	private String fMonitoredObjectType;

	public SourceMetricTypeKey(
			@JsonProperty("source")
			String source,
			@JsonProperty("type")
			String type,
			@JsonProperty("monitoredObjectType")
			String monitoredObjectType) {
		fSource = source;
		fType = type;
		fMonitoredObjectType = monitoredObjectType;
	}

	public String getSource() {
		return fSource;
	}

	public String getType() {
		return fType;
	}

	public String getMonitoredObjectType() {
		return fMonitoredObjectType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses instanceof, so an instance of a subclass can compare equal to this class.
		if (!(o instanceof SourceMetricTypeKey)) {
			return false;
		}
		SourceMetricTypeKey other = (SourceMetricTypeKey) o;
		// Objects.equals lets null fields match: two keys whose three fields are all null are
		// equal.
		return Objects.equals(fSource, other.fSource) && Objects.equals(fType, other.fType)
				&& Objects.equals(fMonitoredObjectType, other.fMonitoredObjectType);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal keys land in the same hash
		// bucket.
		return Objects.hash(fSource, fType, fMonitoredObjectType);
	}

	@Override
	public String toString() {
		return String.format("SourceMetricTypeKey[source=%s, type=%s, monitoredObjectType=%s]", fSource, fType,
				fMonitoredObjectType);
	}
}
