package com.quavonia.metric.processor;

import com.quavonia.metric.model.RawMetric;

import java.util.Map;

/**
 * Provides utility functions for the normalizer
 */
public class NormalizerUtil {
    private static final String METRIC_TYPE_PREFIX = "metricType:";

    /**
     * @param msg raw metric
     * @return unique identifier for the metric, i.e. serverName:machine1; metricType:cpu
     */
    public String getIdentifier(RawMetric msg) {
        // Entries are appended in the map's iteration order. For example {serverName=machine1}
        // with type cpu gives "serverName:machine1; metricType:cpu", and a null map gives
        // "metricType:cpu".
        StringBuilder builder = new StringBuilder();
        Map<String, String> ciIdentifier = msg.getCiIdentifier();
        if (ciIdentifier != null) {
            for (Map.Entry<String, String> entry : ciIdentifier.entrySet()) {
                builder.append(entry.getKey()).append(":").append(entry.getValue()).append("; ");
            }
        }
        // append with pre-set common identifier, metric type
        return builder.append(METRIC_TYPE_PREFIX).append(msg.getMetricType()).toString();
    }
}
