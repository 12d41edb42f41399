// Stand-in for the analytics library's distribution model
// (com.snc.clotho.itom.analytics.common.stats.nonparametric.StationaryNonParametricModel):
// a few quantiles of a stationary series at evenly spaced probabilities 0..1.
package com.snc.clotho.itom.analytics.common.stats.nonparametric;

import java.io.Serializable;
import java.util.Arrays;

public class StationaryNonParametricModel implements Serializable {

    private static final long serialVersionUID = 1L;

    final double[] fQuantiles;

    public StationaryNonParametricModel(double[] quantiles) {
        fQuantiles = quantiles != null ? quantiles.clone() : new double[0];
    }

    @Override
    public String toString() {
        return "StationaryNonParametricModel{quantiles=" + Arrays.toString(fQuantiles) + "}";
    }
}
