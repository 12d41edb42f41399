/*
 * Pairs a ChangeInfo with its series timestamp so that it can be held in a change observation
 * store.
 */
package com.quavonia.metric.buffer;

import com.snc.clotho.itom.metric.processor.ChangeInfo;

final class ChangeInfoObservation extends Observation<ChangeInfo> {

    public ChangeInfoObservation(long time, ChangeInfo changeInfo) {
        super(time, changeInfo);
    }
}
