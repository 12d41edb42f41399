// Stand-in for the metric library's CiMetricKey (com.snc.sa.metric.common.model): the legacy per-series key (CI, metric type).
// Value equality; the field name fCiSysId is the Ignite affinity field. JSON: {"ciSysId":..,"metricTypeId":..}.
package com.snc.sa.metric.common.model;

import java.io.Serializable;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class CiMetricKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fCiSysId;
    private String fMetricTypeId;

    @JsonCreator
    public CiMetricKey(@JsonProperty("ciSysId") String ciSysId, @JsonProperty("metricTypeId") String metricTypeId) {
        fCiSysId = ciSysId;
        fMetricTypeId = metricTypeId;
    }

    public String getCiSysId() {
        return fCiSysId;
    }

    public String getMetricTypeId() {
        return fMetricTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CiMetricKey)) {
            return false;
        }
        CiMetricKey k = (CiMetricKey) o;
        return Objects.equals(fCiSysId, k.fCiSysId) && Objects.equals(fMetricTypeId, k.fMetricTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fCiSysId, fMetricTypeId);
    }

    @Override
    public String toString() {
        return "CiMetricKey[ci=" + fCiSysId + ", metricType=" + fMetricTypeId + "]";
    }
}
