// Stand-in for the metric library's MetricsAnomalyInfo (com.snc.sa.metric.common.model.write): the anomaly infos of one
// subject at one timestamp, unmapped by metric type id, or as schema bitset + dense array (see MetricsValue).
package com.snc.sa.metric.common.model.write;

import com.snc.clotho.itom.metric.processor.AnomalyInfo;

import java.util.Map;

public class MetricsAnomalyInfo extends MetricFlags<AnomalyInfo> {

    private AnomalyInfo[] fAnomalyInfos = new AnomalyInfo[0];

    public boolean unMappedContainsMetric(String metricTypeId) {
        return fUnMapped.containsKey(metricTypeId);
    }

    public AnomalyInfo getUnMappedAnomalyValue(String metricTypeId) {
        return fUnMapped.get(metricTypeId);
    }

    public Map<String, AnomalyInfo> getUnMappedAnomalyInfos() {
        return fUnMapped;
    }

    public AnomalyInfo[] getAnomalyInfos() {
        return fAnomalyInfos;
    }

    public void setAnomalyInfos(AnomalyInfo[] anomalyInfos) {
        fAnomalyInfos = anomalyInfos;
    }
}
