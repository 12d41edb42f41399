// Stand-in for the metric library's MetricDebugExecutionState (com.snc.sa.metric.common.model): outcome of a debug request.
package com.snc.sa.metric.common.model;

public enum MetricDebugExecutionState {
    SUCCEED, FAILED, UNDEFINED, INVALID_INPUT
}
