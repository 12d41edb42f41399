/*
 * Probe that applies one registration change to the metric registration cache, but only while the
 * pipeline state is STARTED. It reads table_name, original_table_name and last_updated_millis. A
 * non-empty original name that differs from table_name is handled as a rename and goes to the
 * handler's delete path. Anything else goes to the update path. Failures are reported through
 * setError rather than thrown, and the constructor sets skip_sensor to "true".
 */
package com.quavonia.metric.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.PipelineManager;
import com.quavonia.metric.cache.handler.MetricRegistrationCacheHandler;
import com.quavonia.mid.probe.AProbe;
import com.snc.automation_common.integration.exceptions.AAutomationException;
import com.snc.sa.analytics.common.util.ExtensionState;

import java.util.Map;

public class UpdateMetricsRegistrationCacheProbe extends AProbe {

    private static final String EXTENSION_NOT_STARTED_ERROR_MESSAGE = "Received UpdateMetricsRegistrationCacheProbe with pipeline status {}";
    private static final String EXECUTION_ERROR                     = "Error parsing the last updated milliseconds ";
    protected static AnalyticsLog        fLog                       = AnalyticsLog.getLogger(UpdateMetricsRegistrationCacheProbe.class);

    protected static final String TABLE_NAME                        = "table_name";
    protected static final String ORIGINAL_TABLE_NAME               = "original_table_name";
    protected static final String LAST_UPDATED_MILLIS               = "last_updated_millis";
    protected static final String SKIP_SENSOR                       = "skip_sensor";

    public UpdateMetricsRegistrationCacheProbe(Map<String, String> parameters) {
        super(parameters);
        setParameter(SKIP_SENSOR, "true");
    }

    public void probe() throws AAutomationException {

        String tableName = getParameter(TABLE_NAME);
        String origTableName = getParameter(ORIGINAL_TABLE_NAME);
        long lastUpdatedMillis = 0;

        final ExtensionState pipelineStatus = PipelineManager.getState();
        // Any state other than STARTED stops the probe before any cache call. The logger receives
        // the state name as an argument, while the setError text has the {} placeholder replaced
        // by that name directly.
        if (pipelineStatus != ExtensionState.STARTED) {
            fLog.error(EXTENSION_NOT_STARTED_ERROR_MESSAGE,  new Object[] { pipelineStatus.name() });
            setError(EXTENSION_NOT_STARTED_ERROR_MESSAGE.replace("{}",pipelineStatus.name()));
            return;
        }

        try {
            String lastUpdated = getParameter(LAST_UPDATED_MILLIS);
            // A missing or empty value defaults to 0. A non-numeric value such as "12a" makes
            // Long.valueOf throw, which is caught below, so no cache call is made.
            if(StringUtil.nil(lastUpdated))
                lastUpdated="0";
            lastUpdatedMillis = Long.valueOf (lastUpdated);
            // Example: original_table_name "a" with table_name "b" calls handleCacheDelete("b",
            // "a", millis), while an empty original name or one equal to table_name calls
            // handleCacheUpdate.
            if(StringUtil.notNil(origTableName) && !origTableName.equals(tableName)) {
                MetricRegistrationCacheHandler.getInstance().handleCacheDelete(tableName, origTableName, lastUpdatedMillis);
            }
            else {
                MetricRegistrationCacheHandler.getInstance().handleCacheUpdate(tableName, lastUpdatedMillis);
            }
        } catch(NumberFormatException e) {
            fLog.error(EXECUTION_ERROR, e);
            setError(EXECUTION_ERROR + e);
        }
    }
}
