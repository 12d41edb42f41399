// Stand-in for the metric library's MetricsAnomalyInfo (com.snc.sa.metric.common.model.write): the anomaly infos of one
// subject at one timestamp, unmapped by metric type id, or as schema bitset + dense array (see MetricsValue).
package com.snc.sa.metric.common.model.write;

import com.snc.clotho.itom.metric.processor.AnomalyInfo;

import java.io.Serializable;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetricsAnomalyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BitSet fMetricFlags = new BitSet();
    private AnomalyInfo[] fAnomalyInfos = new AnomalyInfo[0];
    private Map<String, AnomalyInfo> fUnMappedAnomalyInfos = new LinkedHashMap<>();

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

    public boolean unMappedContainsMetric(String metricTypeId) {
        return fUnMappedAnomalyInfos.containsKey(metricTypeId);
    }

    public AnomalyInfo getUnMappedAnomalyValue(String metricTypeId) {
        return fUnMappedAnomalyInfos.get(metricTypeId);
    }

    public Map<String, AnomalyInfo> getUnMappedAnomalyInfos() {
        return fUnMappedAnomalyInfos;
    }

    public AnomalyInfo[] getAnomalyInfos() {
        return fAnomalyInfos;
    }

    public void setAnomalyInfos(AnomalyInfo[] anomalyInfos) {
        fAnomalyInfos = anomalyInfos;
    }
}
