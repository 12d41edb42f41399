/*
 * Holds the record limit for the metric-to-CI map and reloads it from config on each update
 * notification.
 */
package com.quavonia.metric.processor;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.config.IUpdateListener;
import com.snc.sa.metric.common.model.SeriesKey;

import java.util.Set;

public class NormalizedConfigListener implements IUpdateListener {

    private Config fConfig;
    private int fLimitNumOfMetrics = -1;
    private final String METRIC_TO_CI_MAP_RECORDS_LIMIT_PROPERTY = "metric_to_ci_map_records_limit";
    private final int METRIC_TO_CI_MAP_RECORDS_LIMIT_DEFAULT = 1000000;
    
    private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());     
    
    /**
     * Registers for updates and then loads the limit at once, so the getter returns a configured
     * value right after construction.
     */
    public NormalizedConfigListener(Config config) {
        fConfig = config;
        fConfig.register(this);
        configUpdated(null);
    }

    @Override
    public void configUpdated(Set<SeriesKey> updatedKeys) {
        try {
            fLimitNumOfMetrics = fConfig.valueAsInteger(METRIC_TO_CI_MAP_RECORDS_LIMIT_PROPERTY);
        } catch (Exception e) {
            fLog.error("The record " + METRIC_TO_CI_MAP_RECORDS_LIMIT_PROPERTY + " was not found in the table: sa_metric_config_setting", e);
            fLimitNumOfMetrics = METRIC_TO_CI_MAP_RECORDS_LIMIT_DEFAULT;
        }
    }
    
    public int getLimitNumOfMetrics() {
        return fLimitNumOfMetrics;
    }

}
