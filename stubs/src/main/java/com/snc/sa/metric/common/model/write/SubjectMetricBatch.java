// Stand-in for the metric library's SubjectMetricBatch (com.snc.sa.metric.common.model.write): what the MID sends to the
// instance for one subject (a CI, or a resource of the CI): per timestamp (epoch seconds, whole minute) the metric values,
// anomaly infos and change infos, first by metric type id ("unmapped"), then as schema bitset + dense arrays.
package com.snc.sa.metric.common.model.write;

import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.ChangeInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class SubjectMetricBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fSysid;
    private String fSubjectType;
    private String fMetricSchemaSysId;
    private String fCiSysId;
    private Map<Long, MetricsValue> fMetricValueBatches = new TreeMap<>();
    private Map<Long, MetricsAnomalyInfo> fAnomalyScoreBatch = new TreeMap<>();
    private Map<Long, MetricsChangeInfo> fChangeInfoBatch = new TreeMap<>();

    public SubjectMetricBatch(String sysid, String subjectType, String metricSchemaSysId, String ciSysId) {
        fSysid = sysid;
        fSubjectType = subjectType;
        fMetricSchemaSysId = metricSchemaSysId;
        fCiSysId = ciSysId;
    }

    public void addUnMappedMetricValue(long timestamp, String metricTypeId, float value) {
        fMetricValueBatches.computeIfAbsent(timestamp, t -> new MetricsValue()).getUnMappedMetricValues().put(metricTypeId, value);
    }

    public void addUnMappedAnomalyScore(long timestamp, String metricTypeId, AnomalyInfo info) {
        fAnomalyScoreBatch.computeIfAbsent(timestamp, t -> new MetricsAnomalyInfo()).getUnMappedAnomalyInfos().put(metricTypeId, info);
    }

    public void addUnMappedChangeInfo(long timestamp, String metricTypeId, ChangeInfo info) {
        fChangeInfoBatch.computeIfAbsent(timestamp, t -> new MetricsChangeInfo()).getUnMappedChangeInfos().put(metricTypeId, info);
    }

    /** Number of metric values, mapped and unmapped, over all timestamps. */
    public int getMetricCount() {
        int count = 0;
        for (MetricsValue v : fMetricValueBatches.values()) {
            count += v.getUnMappedMetricValues().size() + (v.getMetricValues() == null ? 0 : v.getMetricValues().length);
        }
        return count;
    }

    /** Number of anomaly infos, mapped and unmapped, over all timestamps. */
    public int getAnomalyCount() {
        int count = 0;
        for (MetricsAnomalyInfo v : fAnomalyScoreBatch.values()) {
            count += v.getUnMappedAnomalyInfos().size() + (v.getAnomalyInfos() == null ? 0 : v.getAnomalyInfos().length);
        }
        return count;
    }

    /** Number of change infos, mapped and unmapped, over all timestamps. */
    public int getChangeCount() {
        int count = 0;
        for (MetricsChangeInfo v : fChangeInfoBatch.values()) {
            count += v.getUnMappedChangeInfos().size() + (v.getChangeInfos() == null ? 0 : v.getChangeInfos().length);
        }
        return count;
    }

    public String getSysid() {
        return fSysid;
    }

    public String getCiSysId() {
        return fCiSysId;
    }

    public String getSubjectType() {
        return fSubjectType;
    }

    public void setSubjectType(String subjectType) {
        fSubjectType = subjectType;
    }

    public String getMetricSchemaSysId() {
        return fMetricSchemaSysId;
    }

    public void setMetricSchemaSysId(String metricSchemaSysId) {
        fMetricSchemaSysId = metricSchemaSysId;
    }

    public Map<Long, MetricsValue> getMetricValueBatches() {
        return fMetricValueBatches;
    }

    public Map<Long, MetricsAnomalyInfo> getAnomalyScoreBatch() {
        return fAnomalyScoreBatch;
    }

    public Map<Long, MetricsChangeInfo> getChangeInfoBatch() {
        return fChangeInfoBatch;
    }
}
