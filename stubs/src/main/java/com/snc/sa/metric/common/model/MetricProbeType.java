// Stand-in for the metric library's MetricProbeType (com.snc.sa.metric.common.model): the metric probes,
// each with a name and a default number of concurrent runs (permits).
package com.snc.sa.metric.common.model;

import com.snc.sa.analytics.common.model.AnalyticProbeType;

public enum MetricProbeType implements AnalyticProbeType {
    CONFIG("config", 1),
    LEARNER("learner", 4),
    DEBUG("debug", 2),
    SYNC_METRIC_SCHEMA_DEFINITION("syncMetricSchemaDefinition", 1);

    private final String fName;
    private final int fPermits;

    MetricProbeType(String name, int permits) {
        fName = name;
        fPermits = permits;
    }

    @Override
    public String getName() {
        return fName;
    }

    @Override
    public int getPermits() {
        return fPermits;
    }
}
