// Stand-in for the analytics library's ModelCompatibilityUtil (com.snc.sa.analytics.common.util):
// reads the legacy H2 time_series.content bytes as a time-series model via ITimeSeriesModelSerializer.
package com.snc.sa.analytics.common.util;

import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModelSerializer;
import com.snc.sa.analytics.common.model.MetricException;

import java.io.IOException;

public final class ModelCompatibilityUtil {

    private ModelCompatibilityUtil() {
    }

    public static ITimeSeriesModel toTimeSeries(byte[] legacyContent) throws MetricException {
        try {
            return ITimeSeriesModelSerializer.deserialize(legacyContent);
        } catch (IOException e) {
            throw new MetricException("Cannot read legacy time series model: " + e.getMessage(), e);
        }
    }
}
