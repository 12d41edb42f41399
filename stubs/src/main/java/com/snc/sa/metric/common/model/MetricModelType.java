// Stand-in for the metric library's MetricModelType (com.snc.sa.metric.common.model): which learned model(s) to sync.
// The instance's model_type strings are these constant names.
package com.snc.sa.metric.common.model;

public enum MetricModelType {
    ALL_MODELS, LOCAL_LEVEL, NON_PARAMETRIC, TIME_SERIES
}
