package com.quavonia.metric.buffer;

import com.quavonia.metric.Config;
import com.quavonia.metric.config.IUpdateListener;
import com.snc.sa.metric.common.model.SeriesKey;

import java.util.Set;

/**
 * Applies the eviction sizes from config to the static caps, so they take effect for every buffer
 * in the process.
 */
public class BufferConfigManager implements IUpdateListener {

    private Config fConfig;

    public BufferConfigManager(Config config) {

        fConfig = config;
        fConfig.register(this);

        // Applies the current values once at construction; the argument is ignored.
        this.configUpdated(null);
    }

    @Override
    public void configUpdated(Set<SeriesKey> unused) {

        int latestMetricSize = fConfig.valueAsInteger("buffer_metric_eviction_size");

        // Only update if we've been assigned a different value
        if (MetricObservationStore.getMaxSize() != latestMetricSize) {
            MetricObservationStore.setMaxSize(latestMetricSize);
        }

        int latestMetricAnomalySize = fConfig.valueAsInteger("buffer_anomaly_eviction_size");

        // Only update if we've been assigned a different value
        if (AnomalyInfoObservationStore.getMaxSize() != latestMetricAnomalySize) {
            AnomalyInfoObservationStore.setMaxSize(latestMetricAnomalySize);
        }

        // ChangeInfoObservationStore's cap is not set here.
        int latestCiAnomalySize = fConfig.valueAsInteger("buffer_ci_score_eviction_size");

        // Only update if we've been assigned a different value
        if (CiScoreObservationStore.getMaxSize() != latestCiAnomalySize) {
            CiScoreObservationStore.setMaxSize(latestCiAnomalySize);
        }
    }

}
