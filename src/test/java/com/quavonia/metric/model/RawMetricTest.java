/*
 * Two RawMetrics without identifiers are equal; setting an identifier on one makes them differ.
 */
package com.quavonia.metric.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RawMetricTest {

    @Test
    public void metricsWithoutIdentifierCompare() {
        RawMetric parsed = new RawMetric();
        RawMetric named = new RawMetric();
        named.setIdentifier("node:web01");
        assertEquals(parsed, new RawMetric());
        assertNotEquals(parsed, named);
    }
}
