// Stand-in for the analytics library's per-series anomaly scorer (com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator):
// running state (last time and score, accumulated excess, EWMA of being inside the band) turned into a 0..10 score.
package com.snc.clotho.itom.metric.processor;

import java.io.Serializable;

public class AnomalyScoreCalculator implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final double MAX_ACCUMULATED = 1000.0;

    private final AnomalyScoreSettings fSettings;
    private long fLastObservationTime;
    private double fLastComputedScore;
    private double fAccumulated;
    private double fNormProb = 1.0;

    public AnomalyScoreCalculator(AnomalyScoreSettings settings) {
        fSettings = settings != null ? settings : new AnomalyScoreSettings.Builder().build();
    }

    public AnomalyScoreSettings getSettings() {
        return fSettings;
    }

    public double getLastComputedScore() {
        return fLastComputedScore;
    }

    public long getLastObservationTime() {
        return fLastObservationTime;
    }

    // feeds one point (z = 0 inside the band) and returns the new score in [0, 10]
    double update(long time, double zScore) {
        AnomalyScoreSettings s = fSettings;
        double dtMin = fLastObservationTime == 0L ? s.fObservationTime
                : Math.max(0L, time - fLastObservationTime) / 60000.0;
        double excess = Math.max(0.0, Math.abs(zScore) - s.fExcessZScore);
        boolean inside = zScore == 0.0;

        if (excess > 0.0) {
            fAccumulated += excess * (1.0 - decay(dtMin, s.fAnomTimeScaleMinutes));
        } else {
            fAccumulated *= decay(dtMin, s.fNormTimeScaleMinutes);
        }
        fAccumulated = Math.min(MAX_ACCUMULATED, fAccumulated);
        double alpha = 1.0 - decay(dtMin, s.fNormProbTimeScaleMinutes);
        fNormProb += alpha * ((inside ? 1.0 : 0.0) - fNormProb);

        double damped = fAccumulated * (1.0 - s.fNormProbWeight * (1.0 - fNormProb));
        double s0 = sigmoid(0.0);
        double score = 10.0 * (sigmoid(damped) - s0) / (1.0 - s0);
        if (Double.isNaN(score)) score = 0.0;
        score = Math.max(0.0, Math.min(10.0, score));

        fLastComputedScore = score;
        fLastObservationTime = Math.max(fLastObservationTime, time);
        return score;
    }

    private double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-fSettings.fSigmoidWeight * (x - fSettings.fSigmoidOffset)));
    }

    private static double decay(double dtMin, double timeScaleMin) {
        return timeScaleMin > 0.0 ? Math.exp(-dtMin / timeScaleMin) : 0.0;
    }

    @Override
    public String toString() {
        return "AnomalyScoreCalculator{lastObservationTime=" + fLastObservationTime + ", lastComputedScore="
                + fLastComputedScore + ", accumulated=" + fAccumulated + ", normProb=" + fNormProb
                + ", settings=" + fSettings + "}";
    }
}
