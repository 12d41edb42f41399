/*
 * Pairs an AnomalyInfo with its series timestamp so that it can be held in an anomaly observation
 * store.
 */
package com.quavonia.metric.buffer;

import com.snc.clotho.itom.metric.processor.AnomalyInfo;

final class AnomalyInfoObservation extends Observation<AnomalyInfo> {

    public AnomalyInfoObservation(long time, AnomalyInfo anomalyInfo) {
        super(time, anomalyInfo);
    }
}
