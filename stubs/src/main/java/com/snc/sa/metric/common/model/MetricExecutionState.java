// Stand-in for the metric library's MetricExecutionState (com.snc.sa.metric.common.model): outcome of a learner probe run.
package com.snc.sa.metric.common.model;

public enum MetricExecutionState {
    INVALID_INPUT, FAILED, SUCCEED
}
