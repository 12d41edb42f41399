// Stand-in for the metric library's CiMetricDataSeries (com.snc.sa.metric.common.model.read): a CI's reference data set
// returned by GET /api/now/sa/metric/referenceSet. The project reads no member of it (compile-only path).
package com.snc.sa.metric.common.model.read;

import java.io.Serializable;

public class CiMetricDataSeries implements Serializable {

    private static final long serialVersionUID = 1L;
}
