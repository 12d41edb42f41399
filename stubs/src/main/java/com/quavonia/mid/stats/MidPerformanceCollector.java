// Stand-in for the MID Server's performance collector (com.quavonia.mid.stats.MidPerformanceCollector): on each
// logStatistics() call it gathers the calling thread's recorded steps into its own recorder, logs them at debug
// level every logIntervalSeconds and starts over every resetIntervalSeconds.
package com.quavonia.mid.stats;

import com.snc.sw.log.DiscoLog;

public class MidPerformanceCollector {

    private final String fName;
    private final MidStepRecorder fRecorder;
    private final DiscoLog fLog;
    private final long fLogIntervalMillis;
    private final long fResetIntervalMillis;
    private long fLastLog = System.currentTimeMillis();
    private long fLastReset = System.currentTimeMillis();

    public MidPerformanceCollector(String name, MidStepRecorder recorder, DiscoLog log, int logIntervalSeconds,
            int resetIntervalSeconds) {
        fName = name;
        fRecorder = recorder;
        fLog = log;
        fLogIntervalMillis = logIntervalSeconds * 1000L;
        fResetIntervalMillis = resetIntervalSeconds * 1000L;
    }

    public synchronized void logStatistics() {
        fRecorder.drainFrom(MidStepRecorder.get());
        long now = System.currentTimeMillis();
        if (now - fLastLog >= fLogIntervalMillis) {
            fLastLog = now;
            log();
        }
        if (now - fLastReset >= fResetIntervalMillis) {
            fLastReset = now;
            fRecorder.clear();
        }
    }

    /** Logs the final statistics and forgets them. */
    public synchronized void shutdown() {
        log();
        fRecorder.clear();
    }

    private void log() {
        if (fLog.isDebugEnabled()) {
            fLog.debug("Performance statistics of " + fName + ":" + fRecorder.summary());
        }
    }
}
