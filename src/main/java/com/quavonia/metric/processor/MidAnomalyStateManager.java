/*
 * Manages per-series anomaly and change detection state: it decides whether detection may run,
 * supplies each series' model, score calculator and change detector, and handles each detection
 * result. Scorers and detectors live in the AnomalySettingsManager, and models come from the
 * TimeSeriesStore. Results go to the CoreBuffer, and CIs with significant anomalies may go to the
 * anomalous CI queue. The update methods swap in a fresh scorer or detector only when the
 * configured settings differ from the one in use. The reset methods drop that per-series state, so
 * the next update call for the key starts over.
 */
package com.quavonia.metric.processor;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.buffer.CoreBuffer;
import com.quavonia.metric.cache.MetricMaintRegistrationCache;
import com.quavonia.metric.config.AnomalySettingsManager;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ChangeDetectorSettings;
import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelKalmanFilterModel;
import com.snc.clotho.itom.metric.AnomalyUpdateResult;
import com.snc.clotho.itom.metric.ChangeUpdateResult;
import com.snc.clotho.itom.metric.IAnomalyStateManager;
import com.snc.clotho.itom.metric.IDataValue;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;
import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.clotho.itom.metric.processor.ChangeInfo;
import com.snc.sa.metric.common.model.SeriesKey;

public class MidAnomalyStateManager implements IAnomalyStateManager<SeriesKey> {
    
    private AnomalySettingsManager fAnomSettingsManager;
    private MetricMaintRegistrationCache fMetricMaintRegCache;
    private TimeSeriesStore fTimeSeriesStore;
    private MetricQueueProvider<String> fAnomalousCiQueue;
    private Config fConfig;
    private CoreBuffer fCoreBuffer;
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());  
    
    /**
     * Leaves every collaborator null, so initialize must be called before any other method or
     * those calls throw NullPointerException.
     */
    public MidAnomalyStateManager(){
        
    }
    
    public MidAnomalyStateManager(AnomalySettingsManager anomSettingsManager, MetricMaintRegistrationCache metricMaintRegCache,
                                    TimeSeriesStore timeSeriesStore, MetricQueueProvider<String> anomalousCiQueue,
                                    Config config, CoreBuffer coreBuffer){
        fAnomSettingsManager = anomSettingsManager;
        fMetricMaintRegCache = metricMaintRegCache;
        fTimeSeriesStore = timeSeriesStore;
        fAnomalousCiQueue = anomalousCiQueue;
        fConfig = config;
        fCoreBuffer = coreBuffer;
    }
    
    /**
     * Sets the same fields as the full constructor, for instances built with the no-argument
     * constructor.
     */
    public void initialize(AnomalySettingsManager anomSettingsManager, MetricMaintRegistrationCache metricMaintRegCache,
            TimeSeriesStore timeSeriesStore, MetricQueueProvider<String> anomalousCiQueue,
            Config config, CoreBuffer coreBuffer){
        fAnomSettingsManager = anomSettingsManager;
        fMetricMaintRegCache = metricMaintRegCache;
        fTimeSeriesStore = timeSeriesStore;
        fAnomalousCiQueue = anomalousCiQueue;
        fConfig = config;
        fCoreBuffer = coreBuffer;
    }

    @Override
    public boolean canRunAnomalyDetection(SeriesKey ciMetricKey) {
        boolean enabled = fAnomSettingsManager.isAnomalyDetectionEnabled(ciMetricKey);
        // A CI whose sys id is present in the maintenance registration cache is treated as
        // inactive, which disables detection for all of its series.
        boolean active = ! fMetricMaintRegCache.containsKey(ciMetricKey.getCiSysId());
        return enabled && active;
    }
    
    @Override
    public CompoundModel getModel(SeriesKey seriesKey) {
        // When the store has no model for the key, a new empty CompoundModel is returned; the
        // shown code does not put that model back into the store.
        CompoundModel compound = fTimeSeriesStore.getModel(seriesKey);
        return (compound != null) ? compound : new CompoundModel(); // the model may be null
    }

    @Override
    public AnomalyScoreCalculator getAnomalyScoreCalculator(SeriesKey seriesKey){
        return fAnomSettingsManager.getScoreCalculator(seriesKey);
    }

    @Override
    public AnomalyScoreCalculator updateCalculator(SeriesKey ciMetricKey, AnomalyScoreCalculator originalCalculator) {
        boolean calculatorOriginallyExists = (originalCalculator != null);

        AnomalyScoreSettings newSettings = fAnomSettingsManager.getAnomalySettings(ciMetricKey);

        // if calculator originally exists and settings haven't changed then nothing to do:
        if(calculatorOriginallyExists && newSettings.equals(originalCalculator.getSettings())){
            return originalCalculator;
        }

        AnomalyScoreCalculator newCalculator = new AnomalyScoreCalculator(newSettings);
        fAnomSettingsManager.setScoreCalculator(ciMetricKey, newCalculator);
        return newCalculator;
    }

    @Override
    public double getAnomalyScoreMinThreshold(SeriesKey seriesKey){
        // The threshold comes from the global anomaly config, so the series key has no effect on
        // the value.
        return fConfig.getAnomalyConfig().getAnomalyScoreMinThreshold();
    }

    @Override
    public void processAnomalyResult(SeriesKey seriesKey, AnomalyUpdateResult anomalyResult, boolean calculatorOriginallyExisted){

        String ciSysId = seriesKey.getCiSysId(); // for logging
        String resourceId = seriesKey.getResourceId(); // for logging
        String metricTypeId = seriesKey.getMetricTypeId(); // for logging

        // store the updated calculator in the AnomalySettingsManager
        AnomalyScoreCalculator calculator = anomalyResult.getCalculator();
        // The calculator from the result is stored on every call, even when nothing is written, so
        // its updated state carries over to the next point.
        fAnomSettingsManager.setScoreCalculator(seriesKey, calculator);

        // The first result after a calculator is created is always written, even if it is not
        // significant, so the buffer gets an initial record for the series.
        boolean sendInitiationUpdate = !calculatorOriginallyExisted;
        if(sendInitiationUpdate || anomalyResult.isSignificant()){

            // data to write:
            AnomalyInfo info = anomalyResult.getInfo();
            long timestamp = info.getAnomalyTime();

            fCoreBuffer.writeAnomalyInfo(seriesKey, timestamp, info);

            // anomaly detected case:
            if(anomalyResult.isSignificant() && ! fAnomSettingsManager.deprioritizeEarlyBatchingOfAnomalousCI()) {
                // enqueue the ciSysId for that CI that should have some anomalies:
                fAnomalousCiQueue.enqueue(ciSysId);
            }

            // log the anomaly at debug level:
            if(fLog.isDebugEnabled()) {
                double value = info.getMetricValue();
                double anomalyScore = info.getAnomalyScore();
                ITimeSeriesModel model = anomalyResult.getTimeSeriesModel();

                // log for time series case:
                if(model != null){
                    double lowerBound = model.getLowerControlBound(timestamp);
                    double upperBound = model.getUpperControlBound(timestamp);
                    double zScore = info.getZScore();

                    fLog.debug("\nAnomaly detected: ciSysId: {}, resourceId: {}, metricTypeId: {}, " +
                                    "\nAnomaly detected: time: {}, metric value: {}, \nAnomaly detected: lower bound: {}, upper bound: {}, " +
                                    "z-score: {}, anomalyScore: {}, \nAnomaly detected: model: {}, \nAnomaly detected: calculator: {}",
                            ciSysId, resourceId, metricTypeId, timestamp, value,
                            lowerBound, upperBound, zScore, anomalyScore, model.toString(), calculator);
                    // log for change detection case:
                } else {
                    fLog.debug("\nAnomaly detected from change: ciSysId: {}, resourceId: {}, metricTypeId: {}, " +
                                    "\nAnomaly detected from change: time: {}, metric value: {}, \nAnomaly detected from change: anomalyScore: {}, " +
                                    "\nAnomaly detected from change: calculator: {}",
                            ciSysId, resourceId, metricTypeId, timestamp, value, anomalyScore, calculator);
                }


            }
        }
    }
    
    @Override
    public void resetAnomalyDetection(SeriesKey seriesKey, IDataValue dataValue, AnomalyScoreCalculator calculator) {
        sendGoingOfflineUpdate(seriesKey, dataValue, calculator);
        clearCalculator(seriesKey);
    }

    @Override
    public boolean canRunChangeDetection(SeriesKey seriesKey){
        boolean enabled = fAnomSettingsManager.isAnomalyDetectionEnabled(seriesKey);
        boolean active = ! fMetricMaintRegCache.containsKey(seriesKey.getCiSysId());
        return enabled && active;
    }

    @Override
    public LocalLevelChangeDetector getLocalLevelChangeDetector(SeriesKey seriesKey){
        return fAnomSettingsManager.getChangeDetector(seriesKey);
    }

    @Override
    public LocalLevelChangeDetector updateChangeDetector(SeriesKey seriesKey, LocalLevelChangeDetector originalChangeDetector){

        boolean changeDetectorOriginallyExists = (originalChangeDetector != null);

        ChangeDetectorSettings newSettings = fAnomSettingsManager.getChangeDetectorSettings(seriesKey);

        // if change detector originally exists and settings haven't changed then nothing to do:
        if(changeDetectorOriginallyExists && newSettings.equals(originalChangeDetector.getSettings())){
            return originalChangeDetector;
        }

        LocalLevelChangeDetector newChangeDetector = new LocalLevelChangeDetector(newSettings);
        fAnomSettingsManager.setChangeDetector(seriesKey, newChangeDetector);
        return newChangeDetector;
    }

    @Override
    public double getChangeScoreZThreshold(SeriesKey seriesKey){
        // Read per series, so the trigger threshold can differ between keys.
        return fConfig.valueAsDouble("local_level_trigger_threshold", seriesKey);
    }

    @Override
    public void processChangeResult(SeriesKey seriesKey, long timestamp, ChangeUpdateResult changeResult){

        if(changeResult == null){
            throw new IllegalArgumentException("Result of change detection cannot be null");
        }

        LocalLevelChangeDetector changeDetector = changeResult.getChangeDetector();
        // The detector is stored before the null-info check, so its state is kept even when no
        // change was detected.
        fAnomSettingsManager.setChangeDetector(seriesKey, changeDetector);

        ChangeInfo info = changeResult.getInfo();

        // write only if a change was detected:
        if(info == null){
            return;
        }

        // The local level model is used only in the debug message below.
        LocalLevelKalmanFilterModel localLevelModel = changeResult.getLocalLevelModel();
        fCoreBuffer.writeChangeInfo(seriesKey, timestamp, info);

        if(fLog.isDebugEnabled()) {
            double metricValue = info.getMetricValue();
            double originalLevel = info.getOriginalLevel();
            double newLevel = info.getNewLevel();
            double changeZScore = info.getChangeZScore();
            double triggerZScore = info.getTriggerZScore();

            fLog.debug("\nChange detected: ciSysId: {}, resourceId: {}, metricTypeId: {}, " +
                            "\nChange detected: time: {}, metric value: {}, \nChange detected: original level: {}, new level: {}, " +
                            "z-score: {}, trigger z-score: {}, \nChange detected: model: {}, \nChange detected: change detector: {}",
                    seriesKey.getCiSysId(), seriesKey.getResourceId(), seriesKey.getMetricTypeId(), timestamp, metricValue,
                    originalLevel, newLevel, changeZScore, triggerZScore,
                    localLevelModel.toString(), changeDetector);
        }
    }

    @Override
    public void resetChangeDetection(SeriesKey seriesKey, IDataValue dataValue, LocalLevelChangeDetector changeDetector) {
        clearChangeDetector(seriesKey);
    }
    
    /**
     * Builds a record with zero anomaly score and zero z-score at the point's time and value. It
     * also carries the calculator's last computed score and last observation time, so the buffer
     * keeps the final state before the reset.
     */
    private void sendGoingOfflineUpdate(SeriesKey seriesKey, IDataValue metric, AnomalyScoreCalculator calculator) {
        AnomalyInfo info = new AnomalyInfo(metric.getTimestamp(), metric.getValue());
        info.setAnomalyScore(0.0);
        info.setZScore(0.0);
        double lastScore = calculator.getLastComputedScore();
        long lastTime = calculator.getLastObservationTime();
        info.setLastAnomalyScore(lastScore);
        info.setLastAnomalyTime(lastTime);
        fCoreBuffer.writeAnomalyInfo(seriesKey, metric.getTimestamp(), info); 
    }

    private void clearCalculator(SeriesKey seriesKey) {
        fAnomSettingsManager.removeScoreCalculator(seriesKey);
    }

    private void clearChangeDetector(SeriesKey seriesKey) {
        fAnomSettingsManager.removeChangeDetector(seriesKey);
    }
}
