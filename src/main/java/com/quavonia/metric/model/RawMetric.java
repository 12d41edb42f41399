/*
 * Holds a single metric sample and the context that goes with it: metric type, source, node,
 * resource, CI data, value and timestamp. It is filled either by Jackson, through the no-arg
 * constructor and setters bound to snake_case keys, or by one of two constructors. The getters
 * carry @JsonProperty with no name, so on output Jackson uses the bean names taken from the method
 * names (for example "metricType" rather than "metric_type"). Identity rests only on fIdentifier
 * and fTimestamp, and fIdentifier is also the Ignite affinity key.
 */
package com.quavonia.metric.model;

import com.glide.util.StringUtil;

import java.util.Map;

import org.apache.ignite.cache.affinity.AffinityKeyMapped;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class RawMetric {

    private String fSourceMetricType;
    private String fMonitoredObjectType;
    private String fSource;
    private String fSourceInstance;
    private String fResource;
    private String fNode;
    private float fValue;
    private long fTimestamp;
    private Map<String, String> fCiIdentifier; 
    private String fCi;
    private String fMetricTypeId;
    private String fResourceId;
    /**
     * Ignite colocates entries whose affinity key is this value. No constructor assigns it; it is
     * set only through setIdentifier.
     */
    @AffinityKeyMapped
    private String fIdentifier;
    public static final String NODE = "node";
    public static final String RESOURCE = "resource";

    
    @JsonCreator
    public RawMetric() {
        // empty constructor needed for jackson parsing
    }
    
    /**
     * Null is mapped to an empty string only for the monitored object type. Every other argument
     * is stored as given, and fIdentifier and fResourceId stay null.
     */
    public RawMetric(String metricType, String metricTypeId, String resource, String node, String ci, float value, long timestamp, Map<String, String> ciIdentifier, String source, String sourceInstance, String monitoredObjType) {

        this.fCiIdentifier = ciIdentifier;
        this.fMetricTypeId = metricTypeId;

        this.fSourceMetricType = metricType;
        this.fMonitoredObjectType = monitoredObjType == null ? "" : monitoredObjType;
        this.fSource = source;

        this.fSourceInstance = sourceInstance;
        this.fResource = resource;
        this.fNode = node;
        
        this.fCi = ci;
        this.fValue = value;
        this.fTimestamp = timestamp;        
    }

    /**
     * The fields this constructor does not take are set to empty strings rather than left null,
     * except fResourceId and fIdentifier, which stay null.
     */
    public RawMetric(String metricType, String node, float value, long timestamp, Map<String, String> ciIdentifier, String source) {

        this.fSourceMetricType = metricType;
        this.fSource = source;
        this.fNode = node;
        this.fValue = value;
        this.fTimestamp = timestamp;
        this.fCiIdentifier = ciIdentifier;

        this.fMetricTypeId = "";
        this.fMonitoredObjectType = "";
        this.fSource = source;
        this.fSourceInstance = "";
        this.fResource = "";
        this.fCi = "";
    }

    public String getMetricTypeId() {
        return this.fMetricTypeId;
    }

    @JsonProperty
    public String getMetricType() {
        return fSourceMetricType;
    }

    @JsonProperty
    public String getResource() {
        return fResource;
    }

    @JsonProperty
    public String getNode() {
        return fNode;
    }

    @JsonProperty
    public float getValue() {
        return fValue;
    }

    @JsonProperty
    public long getTimestamp() {
        return fTimestamp;
    }

    @JsonProperty
    public Map<String, String> getCiIdentifier() {
        return fCiIdentifier;
    }

    @JsonProperty
    public String getSource() {
        return fSource;
    }

    @JsonProperty
    public String getSourceInstance() {
        return fSourceInstance;
    }

    @JsonProperty
    public String getCI() {
        return this.fCi;
    }

    /**
     * Returns "" whenever StringUtil.notNil rejects the stored value, so this getter never returns
     * null even when the field was set directly or left unset.
     */
    @JsonProperty
    public String getMonitoredObjectType() {
        return StringUtil.notNil(this.fMonitoredObjectType) ? this.fMonitoredObjectType : "";
    }
    
    ///
    ///Setters
    ///    
    @JsonProperty("metric_type_id")
    public void setMetricTypeId(String fMetricTypeId) {
        this.fMetricTypeId = fMetricTypeId;
    }
    
    @JsonProperty("metric_type")
    public void setMetricType(String name) {
        this.fSourceMetricType = name;
    }

    @JsonProperty("resource")
    public void setResource(String resource) {
        this.fResource = resource;
    }

    @JsonProperty("node")
    public void setNode(String node) {
        this.fNode = node;
    }

    @JsonProperty("value")
    public void setValue(float metricValue) {
        this.fValue = metricValue;
    }

    @JsonProperty("timestamp")
    public void setTimestamp(long timestamp) {
        this.fTimestamp = timestamp;
    }

    @JsonProperty("ci_identifier")
    public void setCiIdentifier(Map<String, String> ciIdentifier) {
        this.fCiIdentifier = ciIdentifier;
    }

    /**
     * Writes the same field as "ci_identifier". If a JSON document carries both keys, whichever
     * one Jackson reads last decides the value.
     */
    @JsonProperty("ci2metric_id") 
    public void setCiToMetricID(Map<String, String> ciIdentifier){
        this.fCiIdentifier = ciIdentifier;
    }
    
    @JsonProperty("ci")
    public void setCI(String ci) {
        this.fCi = ci;
    }

    @JsonProperty("source")
    public void setSource(String source) {
        this.fSource = source;
    }

    @JsonProperty("sourceInstance")
    public void setSourceInstance(String sourceInstance) {
        this.fSourceInstance = sourceInstance;
    }    
    
    @JsonProperty("monitored_object_type")
    public void setMonitoredObjectType(String monitoredObjType) {
        // Applies the same normalization as the getter, so a null or rejected input is stored as
        // "".
        this.fMonitoredObjectType = StringUtil.notNil(monitoredObjType) ? monitoredObjType : "";
    }
    
    public void setIdentifier(String identifier) {
        this.fIdentifier = identifier;
    }
    
    public String getIdentifier() {
        return this.fIdentifier;
    }

    @JsonProperty("resource_path")
    public void setResourceId(String resourceId) {
        this.fResourceId = resourceId;
    }
    
    public String getResourceId() {
        return this.fResourceId;
    }
    ///
    ///OVERRIDE METHODS
    ///
    @Override
    public String toString() {
        // Neither fIdentifier nor fMetricTypeId appears in this text, so two metrics that print
        // the same can still be unequal.
        return String.format("RawMetric [fSource=%s, fSourceInstance=%s, fMetricType=%s, fResource=%s, fNode=%s, fValue=%s, fTimestamp=%s, fCiIdentifier=%s, fCi=%s, fMonitoredObjectType=%s, fResourceId=%s]", fSource, fSourceInstance, fSourceMetricType, fResource, fNode, fValue, fTimestamp, fCiIdentifier, fCi, fMonitoredObjectType, fResourceId);
    }   
    
    @Override
    public int hashCode() {
        int hash = 3;
        // Folds each char through upper and then lower case so the hash agrees with the
        // case-insensitive equals. Worked example: for "Ab" the fold gives 97 and then
        // 97*31+98=3105, so the hash is 53*3+3105=3264, the same as for "AB". A null identifier
        // hashes to 159. The timestamp is left out, so samples of one identifier at different
        // times collide but remain unequal.
        hash = 53 * hash + (this.fIdentifier != null ? this.fIdentifier.chars().map(c -> Character.toLowerCase(Character.toUpperCase(c))).reduce(0, (h, c) -> 31 * h + c) : 0);

        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        
        // isAssignableFrom also accepts subclasses of RawMetric.
        if (!RawMetric.class.isAssignableFrom(other.getClass())) {
            return false;
        }
        
        final RawMetric k = (RawMetric) other;

        // Two nulls count as a matching identifier. Value, node, source and every other field are
        // ignored.
        return ((this.fIdentifier == null ? k.getIdentifier() == null : this.fIdentifier.equalsIgnoreCase(k.getIdentifier())) && k.fTimestamp == this.fTimestamp);
    }
}
