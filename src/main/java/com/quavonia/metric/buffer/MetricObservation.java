/*
 * Pairs a float reading with its series timestamp, and the reading is boxed to a Float.
 */
package com.quavonia.metric.buffer;

final class MetricObservation extends Observation<Float> {

    public MetricObservation(long time, float value) {
        super(time, value);
    }
}
