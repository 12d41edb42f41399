// Stand-in for the MID Server's step recorder (com.quavonia.mid.stats.MidStepRecorder): counts named processing
// steps and the time spent in each (a step lasts until the next step or topic starts).
package com.quavonia.mid.stats;

import java.util.LinkedHashMap;
import java.util.Map;

public class MidStepRecorder {

    private static final ThreadLocal<MidStepRecorder> fCurrent = ThreadLocal.withInitial(MidStepRecorder::new);

    private String fTopic = "";
    private String fStep;
    private long fStepStart;
    /** "topic / step" -> {count, total milliseconds} */
    private final Map<String, long[]> fSteps = new LinkedHashMap<>();

    public MidStepRecorder() {
    }

    /** The recorder of the current thread. */
    public static MidStepRecorder get() {
        return fCurrent.get();
    }

    public synchronized void setTopic(String topic) {
        endStep();
        fTopic = topic;
    }

    public synchronized void startStep(String step) {
        endStep();
        fStep = fTopic + " / " + step;
        fStepStart = System.currentTimeMillis();
        fSteps.computeIfAbsent(fStep, k -> new long[2])[0]++;
    }

    private void endStep() {
        if (fStep != null) {
            fSteps.computeIfAbsent(fStep, k -> new long[2])[1] += System.currentTimeMillis() - fStepStart;
            fStep = null;
        }
    }

    /** Adds the finished steps of the other recorder to this one and clears them there. */
    void drainFrom(MidStepRecorder other) {
        if (other == this) {
            return;
        }
        Map<String, long[]> steps;
        synchronized (other) {
            other.endStep();
            steps = new LinkedHashMap<>(other.fSteps);
            other.fSteps.clear();
        }
        synchronized (this) {
            for (Map.Entry<String, long[]> entry : steps.entrySet()) {
                long[] total = fSteps.computeIfAbsent(entry.getKey(), k -> new long[2]);
                total[0] += entry.getValue()[0];
                total[1] += entry.getValue()[1];
            }
        }
    }

    synchronized void clear() {
        fSteps.clear();
    }

    synchronized String summary() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, long[]> entry : fSteps.entrySet()) {
            sb.append("\n  ").append(entry.getKey()).append(": count=").append(entry.getValue()[0])
                    .append(", totalMs=").append(entry.getValue()[1]);
        }
        return sb.toString();
    }
}
