// Stand-in for the metric library's SeriesKey (com.snc.sa.metric.common.model): the per-series key (CI, resource, metric type).
// Value equality; a blank resourceId is stored as null so that Java equality and Ignite's binary identity agree.
// The field name fCiSysId is the Ignite affinity field. JSON: {"ciSysId":..,"resourceId":..,"metricTypeId":..}.
package com.snc.sa.metric.common.model;

import java.io.Serializable;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class SeriesKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fCiSysId;
    private String fResourceId;
    private String fMetricTypeId;

    @JsonCreator
    public SeriesKey(@JsonProperty("ciSysId") String ciSysId,
                     @JsonProperty("resourceId") String resourceId,
                     @JsonProperty("metricTypeId") String metricTypeId) {
        fCiSysId = ciSysId;
        fResourceId = (resourceId == null || resourceId.trim().isEmpty()) ? null : resourceId;
        fMetricTypeId = metricTypeId;
    }

    public String getCiSysId() {
        return fCiSysId;
    }

    public String getResourceId() {
        return fResourceId;
    }

    public String getMetricTypeId() {
        return fMetricTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SeriesKey)) {
            return false;
        }
        SeriesKey k = (SeriesKey) o;
        return Objects.equals(fCiSysId, k.fCiSysId) && Objects.equals(fResourceId, k.fResourceId)
                && Objects.equals(fMetricTypeId, k.fMetricTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fCiSysId, fResourceId, fMetricTypeId);
    }

    @Override
    public String toString() {
        return "SeriesKey[ci=" + fCiSysId + ", resource=" + fResourceId + ", metricType=" + fMetricTypeId + "]";
    }
}
