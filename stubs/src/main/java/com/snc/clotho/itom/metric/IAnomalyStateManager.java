// Stand-in for the analytics library's state callback interface (com.snc.clotho.itom.metric.IAnomalyStateManager):
// AnomalyScoreUpdater reads models and running state through it and hands results back to it.
package com.snc.clotho.itom.metric;

import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;

public interface IAnomalyStateManager<K> {

    boolean canRunAnomalyDetection(K key);

    CompoundModel getModel(K key);

    AnomalyScoreCalculator getAnomalyScoreCalculator(K key);

    AnomalyScoreCalculator updateCalculator(K key, AnomalyScoreCalculator originalCalculator);

    double getAnomalyScoreMinThreshold(K key);

    void processAnomalyResult(K key, AnomalyUpdateResult anomalyResult, boolean calculatorOriginallyExisted);

    void resetAnomalyDetection(K key, IDataValue dataValue, AnomalyScoreCalculator calculator);

    boolean canRunChangeDetection(K key);

    LocalLevelChangeDetector getLocalLevelChangeDetector(K key);

    LocalLevelChangeDetector updateChangeDetector(K key, LocalLevelChangeDetector originalChangeDetector);

    double getChangeScoreZThreshold(K key);

    void processChangeResult(K key, long timestamp, ChangeUpdateResult changeResult);

    void resetChangeDetection(K key, IDataValue dataValue, LocalLevelChangeDetector changeDetector);
}
