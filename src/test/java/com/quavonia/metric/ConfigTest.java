/*
 * Checks two behaviours of Config fed from a MetricConfig. A value set for one series wins over a
 * global, and a global wins over a default. A registered listener is told which series' settings
 * changed after each update. metricConfig builds the same defaults and globals each time and
 * varies only CPU's own excess_z_score, so comparing updates isolates that one value.
 */
package com.quavonia.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.config.MetricConfig;
import com.snc.sa.metric.config.MetricSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The lookup order of the metric settings, and which series the listeners hear of.
 */
public class ConfigTest {
    /**
     * Same CI with different metric types. Only CPU gets a series-level setting, so MEM shows the
     * path without one.
     */
    private static final SeriesKey CPU = new SeriesKey("ci-1", null, "mt-cpu");
    private static final SeriesKey MEM = new SeriesKey("ci-1", null, "mt-mem");

    @Test
    public void seriesSettingsComeBeforeGlobalsAndGlobalsBeforeDefaults() {
        Config config = new Config();
        config.updateConfig(metricConfig("2"));
        // CPU's own value "2" wins over the default "1".
        assertEquals(2.0, config.valueAsDouble("excess_z_score", CPU), 0);
        // MEM has no series entry and excess_z_score has no global, so the default "1" applies.
        assertEquals(1.0, config.valueAsDouble("excess_z_score", MEM), 0);
        // CPU's series entry lacks sigmoid_offset, so the global "4" wins over the default "3".
        assertEquals(4.0, config.valueAsDouble("sigmoid_offset", CPU), 0);
        assertEquals(7, config.valueAsInteger("no_such_setting", 7));
        // Without a fallback, an unknown name throws instead of returning a value.
        assertThrows(IllegalArgumentException.class, () -> config.valueAsInteger("no_such_setting"));
    }

    @Test
    public void listenersHearOnlyOfSeriesWhoseSettingsChanged() {
        Config config = new Config();
        List<Set<SeriesKey>> heard = new ArrayList<>();
        // Each notification adds one set to heard.
        config.register(heard::add);
        config.updateConfig(metricConfig("2"));
        config.updateConfig(metricConfig("2"));
        config.updateConfig(metricConfig("3"));
        // Three updates give two notifications. The first load reports an empty set, the repeat
        // with the same value reports nothing, and changing CPU's value from 2 to 3 reports only
        // CPU.
        assertEquals(2, heard.size());
        assertEquals(Collections.emptySet(), heard.get(0));
        assertEquals(Collections.singleton(CPU), heard.get(1));
    }

    /**
     * Values are given as strings, and the assertions above expect Config to read them back as
     * numbers.
     */
    private static MetricConfig metricConfig(String cpuExcessZScore) {
        MetricConfig config = new MetricConfig();
        Map<String, MetricSetting> defaults = new HashMap<>();
        for (String[] pair : new String[][] {{"excess_z_score", "1"}, {"sigmoid_offset", "3"}}) {
            MetricSetting setting = new MetricSetting();
            setting.setValue(pair[1]);
            defaults.put(pair[0], setting);
        }
        config.setDefaults(defaults);
        config.setGlobals(Collections.singletonMap("sigmoid_offset", "4"));
        config.setFilterMap(Collections.singletonMap(CPU, Collections.singletonMap("excess_z_score", cpuExcessZScore)));
        return config;
    }
}
