// Stand-in for the MID Server's em_event record (com.snc.commons.eventmgmt.Event): the fields are kept in
// insertion order in a map; toString() renders them as a JSON object.
package com.snc.commons.eventmgmt;

import com.glide.collections.StringMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Event {

    private final Map<String, String> fFields = new LinkedHashMap<>();

    public Event() {
    }

    public void setField(String name, String value) {
        fFields.put(name, value);
    }

    public void setText(String text) {
        setField("text", text);
    }

    public void setSource(String source) {
        setField("source", source);
    }

    public void setEmsSystem(String emsSystem) {
        setField("ems_system", emsSystem);
    }

    /** Stored as a JSON object string. */
    public void setAdditionalParameters(StringMap parameters) {
        setField("additional_parameters", parameters == null ? null : new JSONObject(parameters).toString());
    }

    public void setHostAddress(String hostAddress) {
        setField("host_address", hostAddress);
    }

    public void setResource(String resource) {
        setField("resource", resource);
    }

    public void setSeverity(String severity) {
        setField("severity", severity);
    }

    public void setMetricName(String metricName) {
        setField("metric_name", metricName);
    }

    public void setCmdbCi(String cmdbCi) {
        setField("cmdb_ci", cmdbCi);
    }

    /** "yyyy-MM-dd HH:mm:ss" in GMT. */
    public void setTimeOfEvent(String timeOfEvent) {
        setField("time_of_event", timeOfEvent);
    }

    public void setClassification(String classification) {
        setField("classification", classification);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> entry : fFields.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONObject.quote(entry.getKey())).append(':');
            sb.append(entry.getValue() == null ? "null" : JSONObject.quote(entry.getValue()));
        }
        return sb.append('}').toString();
    }
}
