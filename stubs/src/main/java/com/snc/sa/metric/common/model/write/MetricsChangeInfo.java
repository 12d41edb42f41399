// Stand-in for the metric library's MetricsChangeInfo (com.snc.sa.metric.common.model.write): the change infos of one
// subject at one timestamp, unmapped by metric type id, or as schema bitset + dense array (see MetricsValue).
package com.snc.sa.metric.common.model.write;

import com.snc.clotho.itom.metric.processor.ChangeInfo;

import java.util.Map;

public class MetricsChangeInfo extends MetricFlags<ChangeInfo> {

    private ChangeInfo[] fChangeInfos = new ChangeInfo[0];

    public boolean unMappedContainsMetric(String metricTypeId) {
        return fUnMapped.containsKey(metricTypeId);
    }

    public ChangeInfo getUnMappedChangeValue(String metricTypeId) {
        return fUnMapped.get(metricTypeId);
    }

    public Map<String, ChangeInfo> getUnMappedChangeInfos() {
        return fUnMapped;
    }

    public ChangeInfo[] getChangeInfos() {
        return fChangeInfos;
    }

    public void setChangeInfos(ChangeInfo[] changeInfos) {
        fChangeInfos = changeInfos;
    }
}
