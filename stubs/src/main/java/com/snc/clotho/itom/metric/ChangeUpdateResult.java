// Stand-in for the analytics library's change step result (com.snc.clotho.itom.metric.ChangeUpdateResult):
// the updated detector, the ChangeInfo (null when no change) and the detector's current local-level filter.
package com.snc.clotho.itom.metric;

import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelKalmanFilterModel;
import com.snc.clotho.itom.metric.processor.ChangeInfo;

public class ChangeUpdateResult {

    private final LocalLevelChangeDetector fChangeDetector;
    private final ChangeInfo fInfo;
    private final LocalLevelKalmanFilterModel fLocalLevelModel;

    public ChangeUpdateResult(LocalLevelChangeDetector changeDetector, ChangeInfo info,
                              LocalLevelKalmanFilterModel localLevelModel) {
        fChangeDetector = changeDetector;
        fInfo = info;
        fLocalLevelModel = localLevelModel;
    }

    public LocalLevelChangeDetector getChangeDetector() {
        return fChangeDetector;
    }

    public ChangeInfo getInfo() {
        return fInfo;
    }

    public LocalLevelKalmanFilterModel getLocalLevelModel() {
        return fLocalLevelModel;
    }
}
