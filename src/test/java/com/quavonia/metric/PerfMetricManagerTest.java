/*
 * Checks that PerfMetricManager writes the shared registry's metrics to the log only while its
 * enable setting is true. report builds a Config from two globals and attaches a capturing handler
 * to the java.util.logging logger named after PerfMetricManager. It then runs start and stop and
 * returns the captured lines that begin with "health ".
 */
package com.quavonia.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavonia.metric.config.ConfigSettingConstant;
import com.snc.sa.metric.config.MetricConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The health metrics of the registry reach the log while health_metrics_reporting_enabled is true.
 */
public class PerfMetricManagerTest {
    private static final Logger LOG = Logger.getLogger(PerfMetricManager.class.getName());

    @Test
    public void reportsTheRegistryOnlyWhenEnabled() {
        // The registry is static and shared, so the counter stays registered for both calls below
        // and for any later test in the same JVM.
        PerfMetricRegistry.get().counter("test.requests").inc(3);
        assertTrue(report("true").contains("health counter test.requests count=3"));
        // With reporting off, start returns before creating a reporter, so stop has nothing to
        // stop and no line is logged.
        assertEquals(List.of(), report("false"));
    }

    // starts and stops a manager with these settings; the reporter reports one last time when it stops
    private static List<String> report(String enabled) {
        MetricConfig metricConfig = new MetricConfig();
        // The one-minute interval never elapses here, because stop follows start at once.
        metricConfig.setGlobals(Map.of(ConfigSettingConstant.HEALTH_METRICS_REPORTING_ENABLED, enabled,
                ConfigSettingConstant.HEALTH_METRICS_COLLECTION_INTERVAL_MINS, "1"));
        Config config = new Config();
        config.updateConfig(metricConfig);
        // The list is thread-safe because records may be published from the reporter's thread.
        List<String> lines = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps only the per-metric lines. The startup message begins with "Reporting" and
                // is left out.
                if (record.getMessage().startsWith("health ")) {
                    lines.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // INFO lets the reporter's info records through, whatever level the logger had before.
        LOG.setLevel(Level.INFO);
        LOG.addHandler(handler);
        try {
            PerfMetricManager manager = new PerfMetricManager(config);
            manager.start();
            manager.stop();
        } finally {
            // LOG is a static logger, so the handler is removed even when the run fails; otherwise
            // it would keep capturing in other tests.
            LOG.removeHandler(handler);
        }
        return lines;
    }
}
