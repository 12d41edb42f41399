// Stand-in for the metric library's MetricConfig (com.snc.sa.metric.config): the metric settings in force.
// Lookup (done by the project's Config): filter map for the series, then globals, then defaults.
// JSON (read by MetricConfigUtil.deserializeObjectCustom):
// {"defaults":{"<name>":{"value":".."}},"globals":{"<name>":".."},"filterMap":{"<ci>|<resource>|<metricType>":{"<name>":".."}}}
package com.snc.sa.metric.config;

import com.snc.sa.metric.common.model.SeriesKey;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MetricConfig {

    private Map<String, MetricSetting> fDefaults = new HashMap<>();
    private Map<String, String> fGlobals = new HashMap<>();
    private Map<SeriesKey, Map<String, String>> fFilterMap = new HashMap<>();

    public Map<String, MetricSetting> getDefaults() {
        return fDefaults;
    }

    public void setDefaults(Map<String, MetricSetting> defaults) {
        fDefaults = defaults == null ? new HashMap<>() : new HashMap<>(defaults);
    }

    public Map<String, String> getGlobals() {
        return fGlobals;
    }

    public void setGlobals(Map<String, String> globals) {
        fGlobals = globals == null ? new HashMap<>() : new HashMap<>(globals);
    }

    public Map<SeriesKey, Map<String, String>> getFilterMap() {
        return fFilterMap;
    }

    public void setFilterMap(Map<SeriesKey, Map<String, String>> filterMap) {
        fFilterMap = filterMap == null ? new HashMap<>() : new HashMap<>(filterMap);
    }

    /** Valid when it holds at least one default or global setting. */
    @JsonIgnore
    public boolean isValid() {
        return !fDefaults.isEmpty() || !fGlobals.isEmpty();
    }
}
