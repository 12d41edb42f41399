/*
 * Declares a handler that takes raw metrics either one at a time or as a list.
 */
package com.quavonia.metric.api;

import com.quavonia.metric.model.RawMetric;

import java.util.List;

public interface IMetricHandler {

    void handleMetric(RawMetric rawMetric);

    void handleMetric(List<RawMetric> metrics);

}
