// Stand-in for the metric library's CiTimeSeriesResponse (com.snc.sa.metric.common.model.read.ts): the learned models of one CI.
package com.snc.sa.metric.common.model.read.ts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CiTimeSeriesResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fCiSysId;
    private List<MetricTimeSeriesResponse> fMetricResponses = new ArrayList<>();

    public String getCiSysId() {
        return fCiSysId;
    }

    public void setCiSysId(String ciSysId) {
        fCiSysId = ciSysId;
    }

    public List<MetricTimeSeriesResponse> getMetricResponses() {
        return fMetricResponses;
    }

    public void setMetricResponses(List<MetricTimeSeriesResponse> metricResponses) {
        fMetricResponses = metricResponses;
    }
}
