// Stand-in for the metric library's common part of MetricsValue, MetricsAnomalyInfo and MetricsChangeInfo
// (com.snc.sa.metric.common.model.write): the items of one subject at one timestamp, first by metric type id
// (unmapped); MetricSchemaCache moves those in the schema to bit i of the flags (schema position i) plus a dense
// array, in schema order.
package com.snc.sa.metric.common.model.write;

import java.io.Serializable;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MetricFlags<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private BitSet fMetricFlags = new BitSet();
    protected Map<String, T> fUnMapped = new LinkedHashMap<>();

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
}
