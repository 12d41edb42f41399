// Stand-in for the analytics library's model bundle (com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel):
// up to three learned components, any of which may be null.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import com.snc.clotho.itom.analytics.common.stats.nonparametric.StationaryNonParametricModel;

import java.io.Serializable;

public class CompoundModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private ITimeSeriesModel fTimeSeriesModel;
    private LocalLevelKalmanFilterModel fLocalLevelKalmanFilterModel;
    private StationaryNonParametricModel fStationaryNonParametricModel;

    public CompoundModel() {
    }

    public CompoundModel(ITimeSeriesModel timeSeriesModel, LocalLevelKalmanFilterModel localLevelModel,
                         StationaryNonParametricModel stationaryNonParametricModel) {
        fTimeSeriesModel = timeSeriesModel;
        fLocalLevelKalmanFilterModel = localLevelModel;
        fStationaryNonParametricModel = stationaryNonParametricModel;
    }

    public ITimeSeriesModel getTimeSeriesModel() {
        return fTimeSeriesModel;
    }

    public void setTimeSeriesModel(ITimeSeriesModel timeSeriesModel) {
        fTimeSeriesModel = timeSeriesModel;
    }

    public LocalLevelKalmanFilterModel getLocalLevelKalmanFilterModel() {
        return fLocalLevelKalmanFilterModel;
    }

    public void setLocalLevelKalmanFilterModel(LocalLevelKalmanFilterModel localLevelModel) {
        fLocalLevelKalmanFilterModel = localLevelModel;
    }

    public StationaryNonParametricModel getStationaryNonParametricModel() {
        return fStationaryNonParametricModel;
    }

    public void setStationaryNonParametricModel(StationaryNonParametricModel stationaryNonParametricModel) {
        fStationaryNonParametricModel = stationaryNonParametricModel;
    }

    @Override
    public String toString() {
        return "CompoundModel{timeSeries=" + fTimeSeriesModel + ", localLevel=" + fLocalLevelKalmanFilterModel
                + ", nonParametric=" + fStationaryNonParametricModel + "}";
    }
}
