// Stand-in for the analytics library's AnalyticProbeType (com.snc.sa.analytics.common.model):
// the common type of probe kinds; MetricProbeType implements it.
package com.snc.sa.analytics.common.model;

public interface AnalyticProbeType {

    String getName();

    int getPermits();
}
