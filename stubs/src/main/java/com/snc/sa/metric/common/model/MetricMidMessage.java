// Stand-in for the metric library's MetricMidMessage (com.snc.sa.metric.common.model): the learner probe's answer.
// JSON: {"executionState":"SUCCEED","executionMessage":".."}.
package com.snc.sa.metric.common.model;

public class MetricMidMessage {

    private MetricExecutionState fExecutionState;
    private String fExecutionMessage;

    public MetricExecutionState getExecutionState() {
        return fExecutionState;
    }

    public void setExecutionState(MetricExecutionState executionState) {
        fExecutionState = executionState;
    }

    public String getExecutionMessage() {
        return fExecutionMessage;
    }

    public void setExecutionMessage(String executionMessage) {
        fExecutionMessage = executionMessage;
    }
}
