// Stand-in for the analytics library's level-change record (com.snc.clotho.itom.metric.processor.ChangeInfo),
// sent to the instance when a lasting level shift is confirmed.
package com.snc.clotho.itom.metric.processor;

import java.io.Serializable;

public class ChangeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double fMetricValue;
    private final double fOriginalLevel;
    private final double fNewLevel;
    private final double fChangeZScore;
    private final double fTriggerZScore;

    public ChangeInfo(double metricValue, double originalLevel, double newLevel, double changeZScore, double triggerZScore) {
        fMetricValue = metricValue;
        fOriginalLevel = originalLevel;
        fNewLevel = newLevel;
        fChangeZScore = changeZScore;
        fTriggerZScore = triggerZScore;
    }

    public double getMetricValue() {
        return fMetricValue;
    }

    public double getOriginalLevel() {
        return fOriginalLevel;
    }

    public double getNewLevel() {
        return fNewLevel;
    }

    public double getChangeZScore() {
        return fChangeZScore;
    }

    public double getTriggerZScore() {
        return fTriggerZScore;
    }

    @Override
    public String toString() {
        return "ChangeInfo{value=" + fMetricValue + ", originalLevel=" + fOriginalLevel + ", newLevel=" + fNewLevel
                + ", changeZ=" + fChangeZScore + ", triggerZ=" + fTriggerZScore + "}";
    }
}
