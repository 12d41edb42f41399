// Stand-in for the metric library's MetricSchema (com.snc.sa.metric.common.model.read): a CI/resource class's metric schema;
// the order of metricTypeIds gives the bit positions of the batches sent to the instance.
// JSON: {"sysId":"..","metricTypeIds":["..",..]}.
package com.snc.sa.metric.common.model.read;

import com.glide.collections.StringList;

import java.io.Serializable;

public class MetricSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fSysId;
    private StringList fMetricTypeIds = new StringList();

    public String getSysId() {
        return fSysId;
    }

    public void setSysId(String sysId) {
        fSysId = sysId;
    }

    public StringList getMetricTypeIds() {
        return fMetricTypeIds;
    }

    public void setMetricTypeIds(StringList metricTypeIds) {
        fMetricTypeIds = metricTypeIds == null ? new StringList() : metricTypeIds;
    }
}
