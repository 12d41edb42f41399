// Stand-in for the analytics library's learned baseline (com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModel):
// control bounds at a time, valid up to the horizon time.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import java.io.Serializable;

public interface ITimeSeriesModel extends Serializable {

    double getLowerControlBound(long timestampMs);

    double getUpperControlBound(long timestampMs);

    // last time (epoch ms) for which the model is valid
    long getHorizonTime();
}
