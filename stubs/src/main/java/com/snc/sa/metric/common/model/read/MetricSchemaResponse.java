// Stand-in for the metric library's MetricSchemaResponse (com.snc.sa.metric.common.model.read): the result of
// GET /api/now/sa/metric/metricSchemas. JSON: {"schemas":{"<class name>":{"sysId":"..","metricTypeIds":[..]},..}}.
package com.snc.sa.metric.common.model.read;

import java.util.HashMap;
import java.util.Map;

public class MetricSchemaResponse {

    private Map<String, MetricSchema> fSchemas = new HashMap<>();

    public Map<String, MetricSchema> getSchemas() {
        return fSchemas;
    }

    public void setSchemas(Map<String, MetricSchema> schemas) {
        fSchemas = schemas == null ? new HashMap<>() : schemas;
    }
}
