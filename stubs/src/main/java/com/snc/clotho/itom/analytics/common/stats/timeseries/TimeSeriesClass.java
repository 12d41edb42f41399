// Stand-in for the analytics library's series classifier (com.snc.clotho.itom.analytics.common.stats.timeseries.TimeSeriesClass):
// the nested DataType enum names the classifier strings sent by the instance.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

public final class TimeSeriesClass {

    public enum DataType {
        UNRECOGNIZED, CORRUPT, SPARSE, MULTINOMIAL, ACCUMULATOR, NOISY, DAILY, WEEKLY
    }

    private TimeSeriesClass() {
    }
}
