// Stand-in time-series model for the analytics library (package com.snc.clotho.itom.analytics.common.stats.timeseries):
// a constant band mean -/+ k*sd, valid up to horizonTime.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

public class ControlBandModel implements ITimeSeriesModel {

    private static final long serialVersionUID = 1L;

    final double fMean;
    final double fSd;
    final double fK;
    final long fHorizonTime;

    public ControlBandModel(double mean, double sd, double k, long horizonTime) {
        fMean = mean;
        fSd = sd;
        fK = k;
        fHorizonTime = horizonTime;
    }

    @Override
    public double getLowerControlBound(long timestampMs) {
        return fMean - fK * fSd;
    }

    @Override
    public double getUpperControlBound(long timestampMs) {
        return fMean + fK * fSd;
    }

    @Override
    public long getHorizonTime() {
        return fHorizonTime;
    }

    @Override
    public String toString() {
        return "ControlBandModel{mean=" + fMean + ", sd=" + fSd + ", k=" + fK + ", horizonTime=" + fHorizonTime + "}";
    }
}
