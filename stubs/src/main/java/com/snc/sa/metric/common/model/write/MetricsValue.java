// Stand-in for the metric library's MetricsValue (com.snc.sa.metric.common.model.write): the metric values of one subject
// at one timestamp. Values come in by metric type id (unmapped); MetricSchemaCache moves those in the schema to
// bit i of the flags (schema position i) plus the dense value array, in schema order.
package com.snc.sa.metric.common.model.write;

import java.util.Map;

public class MetricsValue extends MetricFlags<Float> {

    private float[] fMetricValues = new float[0];

    public boolean unMappedMetricValuesContainsMetric(String metricTypeId) {
        return fUnMapped.containsKey(metricTypeId);
    }

    public Float getUnMappedMetricValue(String metricTypeId) {
        return fUnMapped.get(metricTypeId);
    }

    public Map<String, Float> getUnMappedMetricValues() {
        return fUnMapped;
    }

    public float[] getMetricValues() {
        return fMetricValues;
    }

    public void setMetricValues(float[] metricValues) {
        fMetricValues = metricValues;
    }
}
