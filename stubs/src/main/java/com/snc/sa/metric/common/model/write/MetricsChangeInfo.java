// Stand-in for the metric library's MetricsChangeInfo (com.snc.sa.metric.common.model.write): the change infos of one
// subject at one timestamp, unmapped by metric type id, or as schema bitset + dense array (see MetricsValue).
package com.snc.sa.metric.common.model.write;

import com.snc.clotho.itom.metric.processor.ChangeInfo;

import java.io.Serializable;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetricsChangeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BitSet fMetricFlags = new BitSet();
    private ChangeInfo[] fChangeInfos = new ChangeInfo[0];
    private Map<String, ChangeInfo> fUnMappedChangeInfos = new LinkedHashMap<>();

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
        return fUnMappedChangeInfos.containsKey(metricTypeId);
    }

    public ChangeInfo getUnMappedChangeValue(String metricTypeId) {
        return fUnMappedChangeInfos.get(metricTypeId);
    }

    public Map<String, ChangeInfo> getUnMappedChangeInfos() {
        return fUnMappedChangeInfos;
    }

    public ChangeInfo[] getChangeInfos() {
        return fChangeInfos;
    }

    public void setChangeInfos(ChangeInfo[] changeInfos) {
        fChangeInfos = changeInfos;
    }
}
