// Stand-in for the analytics library's per-point driver (com.snc.clotho.itom.metric.processor.AnomalyScoreUpdater):
// stateless; runs the anomaly step and the change step for one point, all state goes through the manager.
package com.snc.clotho.itom.metric.processor;

import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.clotho.itom.metric.AnomalyUpdateResult;
import com.snc.clotho.itom.metric.ChangeUpdateResult;
import com.snc.clotho.itom.metric.IAnomalyStateManager;
import com.snc.clotho.itom.metric.IDataValue;

public class AnomalyScoreUpdater<K> {

    private final IAnomalyStateManager<K> fManager;

    public AnomalyScoreUpdater(IAnomalyStateManager<K> manager) {
        fManager = manager;
    }

    public void processPoint(IDataValue point, K key) {
        CompoundModel model = null;
        if (fManager.canRunAnomalyDetection(key)) {
            model = fManager.getModel(key);
            processAnomaly(point, key, model);
        } else {
            AnomalyScoreCalculator calculator = fManager.getAnomalyScoreCalculator(key);
            if (calculator != null) {
                fManager.resetAnomalyDetection(key, point, calculator);
            }
        }

        if (fManager.canRunChangeDetection(key)) {
            if (model == null) {
                model = fManager.getModel(key);
            }
            processChange(point, key, model);
        } else {
            LocalLevelChangeDetector detector = fManager.getLocalLevelChangeDetector(key);
            if (detector != null) {
                fManager.resetChangeDetection(key, point, detector);
            }
        }
    }

    private void processAnomaly(IDataValue point, K key, CompoundModel model) {
        long time = point.getTimestamp();
        double value = point.getValue();
        ITimeSeriesModel ts = model != null ? model.getTimeSeriesModel() : null;
        if (ts != null && time > ts.getHorizonTime()) {
            ts = null; // model no longer valid for this time
        }

        AnomalyScoreCalculator original = fManager.getAnomalyScoreCalculator(key);
        if (ts == null && original == null) {
            return; // nothing to score and nothing to let decay
        }
        AnomalyScoreCalculator calculator = fManager.updateCalculator(key, original);

        double z = ts != null ? zScore(value, ts.getLowerControlBound(time), ts.getUpperControlBound(time)) : 0.0;
        double previousScore = calculator.getLastComputedScore();
        long previousTime = calculator.getLastObservationTime();
        double score = calculator.update(time, z);

        AnomalyInfo info = new AnomalyInfo(time, value);
        info.setZScore(z);
        info.setAnomalyScore(score);
        info.setLastAnomalyScore(previousScore);
        info.setLastAnomalyTime(previousTime);

        double threshold = fManager.getAnomalyScoreMinThreshold(key);
        boolean significant = score >= threshold || previousScore >= threshold; // includes the recovery point
        fManager.processAnomalyResult(key, new AnomalyUpdateResult(calculator, info, significant, ts), original != null);
    }

    // distance beyond the nearest control bound, in half-band widths; 0 inside the band
    private static double zScore(double value, double lower, double upper) {
        if (Double.isNaN(lower) || Double.isNaN(upper)) return 0.0;
        double half = (upper - lower) / 2.0;
        if (!(half > 0.0)) {
            half = Math.max(Math.abs((upper + lower) / 2.0) * 1e-3, 1e-9);
        }
        if (value > upper) return (value - upper) / half;
        if (value < lower) return (value - lower) / half;
        return 0.0;
    }

    private void processChange(IDataValue point, K key, CompoundModel model) {
        LocalLevelChangeDetector original = fManager.getLocalLevelChangeDetector(key);
        LocalLevelChangeDetector detector = fManager.updateChangeDetector(key, original);
        double threshold = fManager.getChangeScoreZThreshold(key);
        ChangeInfo info = detector.update(point.getValue(),
                model != null ? model.getLocalLevelKalmanFilterModel() : null, threshold);
        fManager.processChangeResult(key, point.getTimestamp(),
                new ChangeUpdateResult(detector, info, detector.getLocalLevelModel()));
    }
}
