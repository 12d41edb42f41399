// Stand-in for the analytics library's per-point anomaly record (com.snc.clotho.itom.metric.processor.AnomalyInfo),
// sent to the instance: time, value, z-score, anomaly score 0..10 and the previous score/time.
package com.snc.clotho.itom.metric.processor;

import java.io.Serializable;

public class AnomalyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long fAnomalyTime;
    private double fMetricValue;
    private double fAnomalyScore;
    private double fZScore;
    private double fLastAnomalyScore;
    private long fLastAnomalyTime;

    public AnomalyInfo(long anomalyTime, double metricValue) {
        fAnomalyTime = anomalyTime;
        fMetricValue = metricValue;
    }

    public long getAnomalyTime() {
        return fAnomalyTime;
    }

    public double getMetricValue() {
        return fMetricValue;
    }

    public double getAnomalyScore() {
        return fAnomalyScore;
    }

    public void setAnomalyScore(double anomalyScore) {
        fAnomalyScore = anomalyScore;
    }

    public double getZScore() {
        return fZScore;
    }

    public void setZScore(double zScore) {
        fZScore = zScore;
    }

    public double getLastAnomalyScore() {
        return fLastAnomalyScore;
    }

    public void setLastAnomalyScore(double lastAnomalyScore) {
        fLastAnomalyScore = lastAnomalyScore;
    }

    public long getLastAnomalyTime() {
        return fLastAnomalyTime;
    }

    public void setLastAnomalyTime(long lastAnomalyTime) {
        fLastAnomalyTime = lastAnomalyTime;
    }

    @Override
    public String toString() {
        return "AnomalyInfo{time=" + fAnomalyTime + ", value=" + fMetricValue + ", score=" + fAnomalyScore
                + ", z=" + fZScore + ", lastScore=" + fLastAnomalyScore + ", lastTime=" + fLastAnomalyTime + "}";
    }
}
