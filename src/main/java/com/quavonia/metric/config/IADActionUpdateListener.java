/*
 * Callback for a change of a source metric type's anomaly detection action level.
 */
package com.quavonia.metric.config;

import com.quavonia.metric.cache.model.SourceMetricTypeKey;
import com.snc.sa.metric.common.model.AnomalyDetectionActionLevel;

public interface IADActionUpdateListener {
	/**
	 * Receives both the old and the new level.
	 */
	public void onAdActionUpdate(SourceMetricTypeKey sourceMetricTypeKey, AnomalyDetectionActionLevel oldValue, AnomalyDetectionActionLevel newValue);
}
