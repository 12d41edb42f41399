package com.quavonia.metric.connector;

/**
 * Interface for accessing or adding new collectors.
 *
 */
public interface IMetricCollector {

    /**
     * Process Metric data.
     *
     * @param jsonString String of JSON with Metric data
     */
    void processMetricData(String source, String jsonString);

}
