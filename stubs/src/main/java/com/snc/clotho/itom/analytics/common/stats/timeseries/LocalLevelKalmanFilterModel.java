// Stand-in for the analytics library's local-level Kalman model
// (com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelKalmanFilterModel):
// random walk level plus noise; level, level variance P, process noise Q, observation noise R.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import java.io.Serializable;

public class LocalLevelKalmanFilterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    double fLevel;
    double fVariance;
    double fProcessNoise;
    double fObservationNoise;

    public LocalLevelKalmanFilterModel(double level, double variance, double processNoise, double observationNoise) {
        fLevel = level;
        fVariance = variance;
        fProcessNoise = processNoise;
        fObservationNoise = observationNoise;
    }

    LocalLevelKalmanFilterModel copy() {
        return new LocalLevelKalmanFilterModel(fLevel, fVariance, fProcessNoise, fObservationNoise);
    }

    void predict() {
        fVariance += fProcessNoise;
    }

    // innovation of y in units of its predicted standard deviation
    double zScore(double y) {
        return (y - fLevel) / Math.sqrt(Math.max(fVariance + fObservationNoise, 1e-12));
    }

    void correct(double y) {
        double s = Math.max(fVariance + fObservationNoise, 1e-12);
        double gain = fVariance / s;
        fLevel += gain * (y - fLevel);
        fVariance = (1.0 - gain) * fVariance;
    }

    @Override
    public String toString() {
        return "LocalLevelKalmanFilterModel{level=" + fLevel + ", variance=" + fVariance
                + ", processNoise=" + fProcessNoise + ", observationNoise=" + fObservationNoise + "}";
    }
}
