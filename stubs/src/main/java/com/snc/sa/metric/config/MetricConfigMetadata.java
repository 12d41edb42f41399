// Stand-in for the metric library's MetricConfigMetadata (com.snc.sa.metric.config): the instance's config announcement,
// either sys_ids of staged configs to fetch, or the default settings themselves.
// JSON: {"sysIds":["..",..],"metricSettings":{"<name>":{"value":".."},..}}.
package com.snc.sa.metric.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricConfigMetadata {

    private List<String> fSysIds = new ArrayList<>();
    private Map<String, MetricSetting> fMetricSettings = new HashMap<>();

    public List<String> getSysIds() {
        return fSysIds;
    }

    public void setSysIds(List<String> sysIds) {
        fSysIds = sysIds == null ? new ArrayList<>() : sysIds;
    }

    public Map<String, MetricSetting> getMetricSettings() {
        return fMetricSettings;
    }

    public void setMetricSettings(Map<String, MetricSetting> metricSettings) {
        fMetricSettings = metricSettings == null ? new HashMap<>() : metricSettings;
    }
}
