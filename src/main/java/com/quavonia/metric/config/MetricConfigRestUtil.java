/*
 * Builds a MetricConfig from configuration metadata read through the instance REST client. When
 * the metadata lists staged sysIds, each staged configuration is fetched with the same client and
 * merged into one result; otherwise the metadata's metric settings become the config's defaults.
 */
package com.quavonia.metric.config;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.rest.client.IInstanceRestClient;
import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.metric.common.util.MetricConfigUtil;
import com.snc.sa.metric.config.MetricConfig;
import com.snc.sa.metric.config.MetricConfigMetadata;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

/**
 * Util class to fetch metric configuration from the instance
 *
 */
public class MetricConfigRestUtil {

    private IInstanceRestClient fInstanceRestClient;


    private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    public MetricConfigRestUtil(IInstanceRestClient instanceRestClient) {
        this.fInstanceRestClient = instanceRestClient;
    }

    /**
     * Fetches the metadata over REST and delegates; HTTP, IO and JSON failures of that fetch reach
     * the caller, unlike the per-sysId failures below.
     */
    public MetricConfig prepareConfig() throws AnalyticsException, HttpException, IOException, JSONException {
        return prepareConfig(fInstanceRestClient.getConfiguration());

    }

    public MetricConfig prepareConfig(MetricConfigMetadata metadata) {
        MetricConfig reOrganizedMessage = new MetricConfig();

        if (metadata.getSysIds() != null && !metadata.getSysIds().isEmpty()) {
            for (String stagedSysId : metadata.getSysIds()) {

                // Each failing sysId goes to buildMessageWithException and is skipped, so the
                // result merges only the sysIds that loaded; once sysIds are present the default
                // settings are never used.
                try {
                    MetricConfig stagedMessage = fInstanceRestClient.getStagedConfiguration(stagedSysId);
                    MetricConfigUtil.joinStagedConfig(reOrganizedMessage, stagedMessage);
                } catch (Exception e) {
                    fLog.buildMessageWithException(String.format("Exception in querying the staged config file %s", stagedSysId), e);
                }
            }
            return reOrganizedMessage;
        }
        // Reached only with no sysIds; empty settings return the new, unfilled MetricConfig
        // instead of failing.
        if (metadata.getMetricSettings().isEmpty()) {
            fLog.error("SEVERE:Empty set of staging sysids and empty default settings in metadata object, config cannot be loaded");
        } else {
            reOrganizedMessage.setDefaults(metadata.getMetricSettings());
        }
        return reOrganizedMessage;

    }


}
