// Stand-in for the analytics library's anomaly step result (com.snc.clotho.itom.metric.AnomalyUpdateResult):
// the updated calculator, the AnomalyInfo of the point, whether it is significant, and the model used (may be null).
package com.snc.clotho.itom.metric;

import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModel;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;

public class AnomalyUpdateResult {

    private final AnomalyScoreCalculator fCalculator;
    private final AnomalyInfo fInfo;
    private final boolean fSignificant;
    private final ITimeSeriesModel fTimeSeriesModel;

    public AnomalyUpdateResult(AnomalyScoreCalculator calculator, AnomalyInfo info, boolean significant,
                               ITimeSeriesModel timeSeriesModel) {
        fCalculator = calculator;
        fInfo = info;
        fSignificant = significant;
        fTimeSeriesModel = timeSeriesModel;
    }

    public AnomalyScoreCalculator getCalculator() {
        return fCalculator;
    }

    public AnomalyInfo getInfo() {
        return fInfo;
    }

    public boolean isSignificant() {
        return fSignificant;
    }

    public ITimeSeriesModel getTimeSeriesModel() {
        return fTimeSeriesModel;
    }
}
