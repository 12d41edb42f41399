/*
 * Metric probe whose analytics step asks the shared metric schema cache to resync schema
 * definitions from the instance, reporting itself as the SYNC_METRIC_SCHEMA_DEFINITION probe type.
 */
package com.quavonia.metric.probe;

import com.quavonia.metric.MetricFactory;
import com.snc.sa.metric.common.model.MetricProbeType;

import java.util.Map;

public class SyncMetricSchemaCacheProbe extends MetricProbe {

    public SyncMetricSchemaCacheProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {
        MetricFactory.getMetricSchemaCache().syncMetricSchemaFromInstance();
    }

    @Override
    MetricProbeType getAnalyticsProbeType() {
        return MetricProbeType.SYNC_METRIC_SCHEMA_DEFINITION;
    }

}
