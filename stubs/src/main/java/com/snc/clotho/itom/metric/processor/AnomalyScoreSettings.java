// Stand-in for the analytics library's anomaly scoring settings (com.snc.clotho.itom.metric.processor.AnomalyScoreSettings):
// immutable value object built by the nested Builder; times are in minutes.
package com.snc.clotho.itom.metric.processor;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class AnomalyScoreSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ConcurrentMap<AnomalyScoreSettings, AnomalyScoreSettings> UNIQUE = new ConcurrentHashMap<>();

    // step (minutes) assumed for the first point of a series
    final double fObservationTime;
    // |z| beyond the control band that is tolerated before excess accumulates
    final double fExcessZScore;
    final double fSigmoidOffset;
    final double fSigmoidWeight;
    // time scale of accumulation while outside the band
    final double fAnomTimeScaleMinutes;
    // time scale of decay while inside the band
    final double fNormTimeScaleMinutes;
    // how much a series that is often outside its band is damped (0..1)
    final double fNormProbWeight;
    // time scale of the EWMA of "inside the band"
    final double fNormProbTimeScaleMinutes;

    private AnomalyScoreSettings(Builder b) {
        fObservationTime = b.fObservationTime;
        fExcessZScore = b.fExcessZScore;
        fSigmoidOffset = b.fSigmoidOffset;
        fSigmoidWeight = b.fSigmoidWeight;
        fAnomTimeScaleMinutes = b.fAnomTimeScaleMinutes;
        fNormTimeScaleMinutes = b.fNormTimeScaleMinutes;
        fNormProbWeight = b.fNormProbWeight;
        fNormProbTimeScaleMinutes = b.fNormProbTimeScaleMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnomalyScoreSettings)) return false;
        AnomalyScoreSettings s = (AnomalyScoreSettings) o;
        return Double.compare(fObservationTime, s.fObservationTime) == 0
                && Double.compare(fExcessZScore, s.fExcessZScore) == 0
                && Double.compare(fSigmoidOffset, s.fSigmoidOffset) == 0
                && Double.compare(fSigmoidWeight, s.fSigmoidWeight) == 0
                && Double.compare(fAnomTimeScaleMinutes, s.fAnomTimeScaleMinutes) == 0
                && Double.compare(fNormTimeScaleMinutes, s.fNormTimeScaleMinutes) == 0
                && Double.compare(fNormProbWeight, s.fNormProbWeight) == 0
                && Double.compare(fNormProbTimeScaleMinutes, s.fNormProbTimeScaleMinutes) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fObservationTime, fExcessZScore, fSigmoidOffset, fSigmoidWeight,
                fAnomTimeScaleMinutes, fNormTimeScaleMinutes, fNormProbWeight, fNormProbTimeScaleMinutes);
    }

    @Override
    public String toString() {
        return "AnomalyScoreSettings{observationTime=" + fObservationTime + ", excessZScore=" + fExcessZScore
                + ", sigmoidOffset=" + fSigmoidOffset + ", sigmoidWeight=" + fSigmoidWeight
                + ", anomTimeScaleMinutes=" + fAnomTimeScaleMinutes + ", normTimeScaleMinutes=" + fNormTimeScaleMinutes
                + ", normProbWeight=" + fNormProbWeight + ", normProbTimeScaleMinutes=" + fNormProbTimeScaleMinutes + "}";
    }

    public static class Builder {

        private double fObservationTime = 1.0;
        private double fExcessZScore = 0.0;
        private double fSigmoidOffset = 3.0;
        private double fSigmoidWeight = 1.0;
        private double fAnomTimeScaleMinutes = 5.0;
        private double fNormTimeScaleMinutes = 10.0;
        private double fNormProbWeight = 0.5;
        private double fNormProbTimeScaleMinutes = 60.0;

        public Builder setObservationTime(double v) {
            fObservationTime = v;
            return this;
        }

        public Builder setExcessZScore(double v) {
            fExcessZScore = v;
            return this;
        }

        public Builder setSigmoidOffset(double v) {
            fSigmoidOffset = v;
            return this;
        }

        public Builder setSigmoidWeight(double v) {
            fSigmoidWeight = v;
            return this;
        }

        public Builder setAnomTimeScaleMinutes(double v) {
            fAnomTimeScaleMinutes = v;
            return this;
        }

        public Builder setNormTimeScaleMinutes(double v) {
            fNormTimeScaleMinutes = v;
            return this;
        }

        public Builder setNormProbWeight(double v) {
            fNormProbWeight = v;
            return this;
        }

        public Builder setNormProbTimeScaleMinutes(double v) {
            fNormProbTimeScaleMinutes = v;
            return this;
        }

        public AnomalyScoreSettings build() {
            return getUnique(new AnomalyScoreSettings(this));
        }

        // canonical instance equal to the argument
        public static AnomalyScoreSettings getUnique(AnomalyScoreSettings settings) {
            if (settings == null) return null;
            AnomalyScoreSettings prev = UNIQUE.putIfAbsent(settings, settings);
            return prev != null ? prev : settings;
        }
    }
}
