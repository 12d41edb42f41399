// Stand-in for the metric library's MetricConfiguration (com.snc.sa.metric.common.model): probe permit counts by probe name.
// A name without an entry gets the MetricProbeType's default permits (1 for unknown names).
package com.snc.sa.metric.common.model;

import java.util.HashMap;
import java.util.Map;

public class MetricConfiguration {

    private Map<String, Integer> fProbeSemaphoreCounts = new HashMap<>();

    public Map<String, Integer> getProbeSemaphoreCounts() {
        return fProbeSemaphoreCounts;
    }

    public void setProbeSemaphoreCounts(Map<String, Integer> counts) {
        fProbeSemaphoreCounts = counts == null ? new HashMap<>() : counts;
    }

    public int getProbeSemaphoreCount(String probeTypeName) {
        Integer count = fProbeSemaphoreCounts.get(probeTypeName);
        if (count != null) {
            return count;
        }
        for (MetricProbeType type : MetricProbeType.values()) {
            if (type.getName().equals(probeTypeName)) {
                return type.getPermits();
            }
        }
        return 1;
    }
}
