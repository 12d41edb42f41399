/*
 * Base class for metric probes that limits how many probes of each type run at once. probe() takes
 * a permit for the subclass's MetricProbeType from MetricProbePermitManager, runs processAnalytics
 * only when the permit is granted, and then releases it. When no permit is granted, nothing runs
 * and no error is set. Exceptions from processAnalytics are logged and recorded as the probe
 * error.
 */
package com.quavonia.metric.probe;

import com.glide.util.Log;
import com.quavonia.mid.probe.AProbe;
import com.snc.sa.metric.common.model.MetricProbeType;

import java.util.Map;

public abstract class MetricProbe extends AProbe {

    public MetricProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void probe() {

        boolean acquired = false;
        try {
            // If acquiring itself throws, acquired stays false, so the finally block does not
            // release a permit that was never taken.
            acquired = acquireSemaphore();
            if (acquired)
                processAnalytics();
        } catch (Exception ex) {
            Log.error("Exception in processing a probe", ex);
            setError(ex.toString());
        } finally {
            // Releases in finally so an exception thrown by processAnalytics still returns the
            // permit.
            if (acquired) {
                releaseSemaphore();
            }
        }
    }

    public abstract void processAnalytics();

    abstract MetricProbeType getAnalyticsProbeType();

    private boolean acquireSemaphore() {
        return MetricProbePermitManager.get().acquireLock(getAnalyticsProbeType());
    }

    private void releaseSemaphore() {
        MetricProbePermitManager.get().releaseLock(getAnalyticsProbeType());
    }
}
