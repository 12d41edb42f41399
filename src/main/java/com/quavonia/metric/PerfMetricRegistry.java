package com.quavonia.metric;

import com.codahale.metrics.MetricRegistry;

/**
 * The one registry of the extension's own performance metrics (timers, meters, counters and gauges).
 */
public class PerfMetricRegistry {
	private static final MetricRegistry fRegistry = new MetricRegistry();

	public static MetricRegistry get() {
		return fRegistry;
	}

	public static String name(Class<?> klass, String... names) {
		return MetricRegistry.name(klass, names);
	}
}
