/*
 * Probe that clears the metric registration cache for the table named by the table_name parameter
 * and starts a table sync stamped with the current time. The constructor sets skip_sensor to
 * "true" on each instance before the probe runs.
 */
package com.quavonia.metric.probe;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.cache.handler.MetricRegistrationCacheHandler;
import com.quavonia.mid.probe.AProbe;
import com.snc.automation_common.integration.exceptions.AAutomationException;

import java.util.Map;

/**
 * Resets the Metric Registration Cache
 */
public class ResetMetricsRegistrationCacheProbe extends AProbe {

    protected static AnalyticsLog fLog                            = AnalyticsLog.getLogger(ResetMetricsRegistrationCacheProbe.class);

    protected static final String SKIP_SENSOR                     = "skip_sensor";

    public ResetMetricsRegistrationCacheProbe(Map<String, String> parameters) {
        super(parameters);
        setParameter(SKIP_SENSOR, "true");
    }

    public void probe() throws AAutomationException {
        String tableName = getParameter("table_name");

        try {
            // The current wall-clock time is the sync timestamp, and a NumberFormatException from
            // the handler is only logged, so probe returns normally.
            MetricRegistrationCacheHandler.getInstance().clearAndInitiateTableSync(tableName, System.currentTimeMillis());
        } catch(NumberFormatException e) {
            fLog.error("Error parsing the last updated milliseconds " + e);
        }
    }
}
