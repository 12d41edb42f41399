// Stand-in for the metric library's ResourceMetricKey (com.snc.sa.metric.common.model): a (resource, metric type) pair.
package com.snc.sa.metric.common.model;

public class ResourceMetricKey {

    private String fResourceId;
    private String fMetricTypeId;

    public ResourceMetricKey(String resourceId, String metricTypeId) {
        fResourceId = resourceId;
        fMetricTypeId = metricTypeId;
    }

    public String getResourceId() {
        return fResourceId;
    }

    public String getMetricTypeId() {
        return fMetricTypeId;
    }
}
