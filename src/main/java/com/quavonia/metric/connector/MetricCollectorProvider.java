package com.quavonia.metric.connector;

import com.quavonia.metric.MetricFactory;

/**
 * This provides easier accessor to MidServer implementation of Metric collector through {@link MetricFactory}
 *
 */
public class MetricCollectorProvider {
    /**
     * Delegates to MetricFactory on every call. No collector instance is held here.
     */
    public static IMetricCollector getMetricCollector() {
        return MetricFactory.getMetricCollector();
    }
}
