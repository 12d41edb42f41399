/*
 * Runs metric points through anomaly scoring backed by a MidAnomalyStateManager. The state manager
 * comes either from the one-argument constructor or from initialize, and one of them must run
 * before processMessage. Each point gets a fresh AnomalyScoreUpdater that wraps the shared state
 * manager.
 */
package com.quavonia.metric.processor;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.buffer.CoreBuffer;
import com.quavonia.metric.buffer.TsPoint;
import com.quavonia.metric.cache.MetricMaintRegistrationCache;
import com.quavonia.metric.config.AnomalySettingsManager;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.snc.automation_common.mid.extension.api.IMessageSender;
import com.snc.clotho.itom.metric.processor.AnomalyScoreUpdater;
import com.snc.sa.metric.common.model.SeriesKey;

public class AnomalyDetector {
    protected Config        fConfig;
    protected AnalyticsLog fLog               = AnalyticsLog.getLogger(getClass());

    private MidAnomalyStateManager fStateManager;

    public AnomalyDetector(){
    }

    public AnomalyDetector(MidAnomalyStateManager stateManager){
        fStateManager = stateManager;
    }

    public void initialize(Config config, IMessageSender msgSender, MetricQueueProvider<String> anomalousCiQueue, CoreBuffer coreBuffer, TimeSeriesStore timeSeriesStore, MetricMaintRegistrationCache metricsMaintRegistrationCache, AnomalySettingsManager settingsManager) {
        // Builds the state manager from the settings, maintenance cache, time series store,
        // anomalous CI queue, config and core buffer, replacing any manager passed to the
        // constructor.
        fStateManager = new MidAnomalyStateManager(settingsManager, metricsMaintRegistrationCache, timeSeriesStore, anomalousCiQueue, config, coreBuffer);
    }

    public void processMessage(TsPoint metric) {
        AnomalyScoreUpdater<SeriesKey> updater = new AnomalyScoreUpdater<SeriesKey>(fStateManager);
        // The key combines CI sys id, resource id and metric type id, so points that agree on all
        // three map to the same series key.
        final SeriesKey seriesKey = new SeriesKey(metric.getCiSysId(), metric.getResourceId(), metric.getMetricTypeId());
        updater.processPoint(metric, seriesKey);
    }


}
