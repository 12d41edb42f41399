// Stand-in for the analytics library's level-shift detector
// (com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector):
// runs its own copy of a local-level Kalman filter (from the learned model, or seeded from the first points);
// |z| >= trigger starts a candidate new level, calmCount calm points near it confirm the change and re-seed the level.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import com.snc.clotho.itom.metric.processor.ChangeInfo;

import java.io.Serializable;

public class LocalLevelChangeDetector implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int MIN_SEED_POINTS = 5;

    private final ChangeDetectorSettings fSettings;
    private LocalLevelKalmanFilterModel fFilter;
    // seeding statistics (Welford) used when there is no learned model
    private int fSeedCount;
    private double fSeedMean;
    private double fSeedM2;
    // candidate change
    private boolean fTriggered;
    private double fOriginalLevel;
    private double fTriggerZ;
    private double fNewSum;
    private int fNewCount;
    private int fCalmCounter;

    public LocalLevelChangeDetector(ChangeDetectorSettings settings) {
        fSettings = settings != null ? settings : new ChangeDetectorSettings.Builder().build();
    }

    public ChangeDetectorSettings getSettings() {
        return fSettings;
    }

    // the detector's current filter state; null until seeded
    public LocalLevelKalmanFilterModel getLocalLevelModel() {
        return fFilter;
    }

    // feeds one value; returns the ChangeInfo when a change is confirmed, else null
    public ChangeInfo update(double value, LocalLevelKalmanFilterModel learnedModel, double triggerThreshold) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return null;
        if (fFilter == null) {
            if (learnedModel != null) {
                fFilter = learnedModel.copy();
            } else {
                seed(value);
                return null;
            }
        }
        double threshold = triggerThreshold > 0.0 ? triggerThreshold : fSettings.fTriggerThreshold;
        LocalLevelKalmanFilterModel f = fFilter;
        f.predict();
        double z = f.zScore(value);

        if (!fTriggered) {
            if (Math.abs(z) < threshold) {
                f.correct(value);
                return null;
            }
            fTriggered = true;
            fOriginalLevel = f.fLevel;
            fTriggerZ = z;
            startNewLevel(value);
        } else {
            double sdObs = Math.sqrt(Math.max(f.fObservationNoise, 1e-12));
            if (Math.abs(value - fNewSum / fNewCount) / sdObs <= fSettings.fCalmThreshold) {
                fNewSum += value;
                fNewCount++;
                fCalmCounter++;
            } else if (Math.abs(z) < threshold) {
                // back at the original level: the excursion was transient
                fTriggered = false;
                f.correct(value);
                return null;
            } else {
                startNewLevel(value); // moved again, restart the candidate level
            }
        }
        if (fCalmCounter < fSettings.fCalmCount) return null;

        double newLevel = fNewSum / fNewCount;
        double changeZ = (newLevel - fOriginalLevel) / Math.sqrt(Math.max(f.fObservationNoise + f.fVariance, 1e-12));
        ChangeInfo info = new ChangeInfo(value, fOriginalLevel, newLevel, changeZ, fTriggerZ);
        f.fLevel = newLevel;
        f.fVariance = f.fObservationNoise / fNewCount;
        fTriggered = false;
        fCalmCounter = 0;
        return info;
    }

    private void startNewLevel(double value) {
        fNewSum = value;
        fNewCount = 1;
        fCalmCounter = 0;
    }

    private void seed(double value) {
        fSeedCount++;
        double d = value - fSeedMean;
        fSeedMean += d / fSeedCount;
        fSeedM2 += d * (value - fSeedMean);
        if (fSeedCount >= Math.max(MIN_SEED_POINTS, fSettings.fCalmCount)) {
            double floor = 1e-3 * Math.max(Math.abs(fSeedMean), 1.0);
            double r = Math.max(fSeedM2 / (fSeedCount - 1), floor * floor);
            fFilter = new LocalLevelKalmanFilterModel(fSeedMean, r / fSeedCount, 0.01 * r, r);
        }
    }

    @Override
    public String toString() {
        return "LocalLevelChangeDetector{filter=" + fFilter + ", triggered=" + fTriggered
                + ", originalLevel=" + fOriginalLevel + ", triggerZ=" + fTriggerZ
                + ", newLevel=" + (fNewCount > 0 ? fNewSum / fNewCount : Double.NaN)
                + ", calmCounter=" + fCalmCounter + ", seedCount=" + fSeedCount + ", settings=" + fSettings + "}";
    }
}
