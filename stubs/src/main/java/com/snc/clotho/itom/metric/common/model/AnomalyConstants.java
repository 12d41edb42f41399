// Stand-in for the analytics library's constants (com.snc.clotho.itom.metric.common.model.AnomalyConstants).
package com.snc.clotho.itom.metric.common.model;

public final class AnomalyConstants {

    // default lifetime of a learned model: 3 days
    public static final long MODEL_DEFAULT_EXPIRATION_TIME_MS = 3L * 24L * 60L * 60L * 1000L;

    private AnomalyConstants() {
    }
}
