/*
 * Logs each metric in the shared PerfMetricRegistry on a fixed schedule, one line per metric,
 * while the config turns reporting on. start reads the enable flag and the interval from Config
 * and creates and starts a LogReporter. stop shuts that reporter down and drops it, so a later
 * start builds a new one. start and stop are synchronized on the manager and share fReporter, so
 * one manager runs at most one reporter. clear empties the registry itself and works whether or
 * not a reporter is running.
 */
package com.quavonia.metric;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.config.ConfigSettingConstant;

import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

/**
 * Reports the metrics of {@link PerfMetricRegistry} to the log every
 * health_metrics_collection_interval_min minutes while health_metrics_reporting_enabled is true.
 */
public class PerfMetricManager {
	/**
	 * Used when the collection interval setting is absent.
	 */
	private static final int DEFAULT_INTERVAL_MIN = 5;

	private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());
	private Config fConfig;
	private ScheduledReporter fReporter;

	public PerfMetricManager(Config config) {
		fConfig = config;
	}

	public void clear() {
		PerfMetricRegistry.get().removeMatching(MetricFilter.ALL);
	}

	public synchronized void start() {
		// A reporter that is already running makes a second start do nothing. A missing enable
		// setting counts as false, so reporting stays off unless it is set.
		if (fReporter != null || !fConfig.valueAsBoolean(ConfigSettingConstant.HEALTH_METRICS_REPORTING_ENABLED, false)) {
			return;
		}
		int interval = fConfig.valueAsInteger(ConfigSettingConstant.HEALTH_METRICS_COLLECTION_INTERVAL_MINS, DEFAULT_INTERVAL_MIN);
		fReporter = new LogReporter();
		// The metrics library schedules the first report one interval after this call, not at
		// once.
		fReporter.start(interval, TimeUnit.MINUTES);
		fLog.info("Reporting health metrics every {} minutes", interval);
	}

	public synchronized void stop() {
		if (fReporter != null) {
			fReporter.stop();
			// Clearing the field lets start run again. A stopped reporter's executor has been shut
			// down, so it is never restarted.
			fReporter = null;
		}
	}

	private final class LogReporter extends ScheduledReporter {
		LogReporter() {
			// Rates are reported per second and durations in milliseconds; convertDuration below
			// depends on the millisecond unit.
			super(PerfMetricRegistry.get(), "health-metrics", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
				SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
			// Each map is sorted by name, so lines come out grouped by kind and in name order
			// within each kind.
			gauges.forEach((name, gauge) -> fLog.info("health gauge {} value={}", name, gauge.getValue()));
			counters.forEach((name, counter) -> fLog.info("health counter {} count={}", name, counter.getCount()));
			histograms.forEach((name, histogram) -> fLog.info("health histogram {} count={} mean={}", name,
					histogram.getCount(), histogram.getSnapshot().getMean()));
			meters.forEach((name, meter) -> fLog.info("health meter {} count={} rate1m={}/s", name, meter.getCount(),
					meter.getOneMinuteRate()));
			// Timer snapshots hold nanoseconds, and convertDuration scales them to the millisecond
			// unit set above, so a mean of 2,500,000 logs as mean=2.5ms.
			timers.forEach((name, timer) -> fLog.info("health timer {} count={} mean={}ms", name, timer.getCount(),
					convertDuration(timer.getSnapshot().getMean())));
		}
	}
}
