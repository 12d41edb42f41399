// Stand-in for the metric library's MetricsValue (com.snc.sa.metric.common.model.write): the metric values of one subject
// at one timestamp. Values come in by metric type id (unmapped); MetricSchemaCache moves those in the schema to
// bit i of the flags (schema position i) plus the dense value array, in schema order.
package com.snc.sa.metric.common.model.write;

import java.io.Serializable;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetricsValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private BitSet fMetricFlags = new BitSet();
    private float[] fMetricValues = new float[0];
    private Map<String, Float> fUnMappedMetricValues = new LinkedHashMap<>();

    public void initializeBitSetSize(int size) {
        fMetricFlags = new BitSet(size);
    }

    public void clearMetricFlags() {
        fMetricFlags.clear();
    }

    public void setMetricBit(int index) {
        fMetricFlags.set(index);
    }

    public BitSet getMetricFlags() {
        return fMetricFlags;
    }

    public boolean unMappedMetricValuesContainsMetric(String metricTypeId) {
        return fUnMappedMetricValues.containsKey(metricTypeId);
    }

    public Float getUnMappedMetricValue(String metricTypeId) {
        return fUnMappedMetricValues.get(metricTypeId);
    }

    public Map<String, Float> getUnMappedMetricValues() {
        return fUnMappedMetricValues;
    }

    public float[] getMetricValues() {
        return fMetricValues;
    }

    public void setMetricValues(float[] metricValues) {
        fMetricValues = metricValues;
    }
}
