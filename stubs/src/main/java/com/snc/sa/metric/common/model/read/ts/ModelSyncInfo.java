// Stand-in for the metric library's ModelSyncInfo (com.snc.sa.metric.common.model.read.ts): a request to fetch a CI's models.
package com.snc.sa.metric.common.model.read.ts;

import com.snc.sa.metric.common.model.MetricModelType;

import java.io.Serializable;

public class ModelSyncInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fCiSysId;
    private final MetricModelType fMetricModelType;

    public ModelSyncInfo(String ciSysId, MetricModelType metricModelType) {
        fCiSysId = ciSysId;
        fMetricModelType = metricModelType;
    }

    public String getCiSysId() {
        return fCiSysId;
    }

    public MetricModelType getMetricModelType() {
        return fMetricModelType;
    }

    @Override
    public String toString() {
        return "ModelSyncInfo[ci=" + fCiSysId + ", type=" + fMetricModelType + "]";
    }
}
