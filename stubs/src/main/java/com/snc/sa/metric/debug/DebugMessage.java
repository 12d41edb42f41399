// Stand-in for the metric library's common part of its debug answers (com.snc.sa.metric.debug): the execution
// state and message of MidCacheMessage and TimeSeriesModelMessage.
package com.snc.sa.metric.debug;

import com.snc.sa.metric.common.model.MetricDebugExecutionState;

import java.io.Serializable;

public abstract class DebugMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private MetricDebugExecutionState fExecutionState = MetricDebugExecutionState.UNDEFINED;
    private String fExecutionMessage = "";

    public MetricDebugExecutionState getExecutionState() {
        return fExecutionState;
    }

    public void setExecutionState(MetricDebugExecutionState executionState) {
        fExecutionState = executionState;
    }

    public String getExecutionMessage() {
        return fExecutionMessage;
    }

    public void setExecutionMessage(String executionMessage) {
        fExecutionMessage = executionMessage;
    }

    public void appendExecutionMessage(String message) {
        fExecutionMessage = (fExecutionMessage == null ? "" : fExecutionMessage) + message;
    }
}
