package com.quavonia.metric.processor;

import com.quavonia.metric.MetricFactory;
import com.snc.sa.metric.common.model.MetricModelType;
import com.snc.sa.metric.common.model.read.ts.ModelSyncInfo;

/**
 * Adapt communication with MID server Time-Series library
 *
 */

public class TimeSeriesAdapter {

    /**
     * Queues the model of the given type for the CI to be synced with the instance
     *
     * @param ciSysId
     * @param modelTypeToSync
     */
    public void syncAndStore(String ciSysId, MetricModelType modelTypeToSync) {
        // Only enqueues a sync request for this CI and model type; no syncing or storing happens
        // in this method.
        MetricFactory.getTimeSeriesReadSyncerQueue().enqueueWait(new ModelSyncInfo(ciSysId, modelTypeToSync));
    }

}
