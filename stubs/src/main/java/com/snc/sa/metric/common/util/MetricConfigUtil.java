// Stand-in for the metric library's MetricConfigUtil (com.snc.sa.metric.common.util): reads MetricConfig JSON whose
// filter map keys are SeriesKeys written as "<ciSysId>|<resourceId>|<metricTypeId>" (resource may be empty), and merges
// staged configs.
package com.snc.sa.metric.common.util;

import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.config.MetricConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.KeyDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

public final class MetricConfigUtil {

    private static final ObjectMapper fMapper = newMapper();

    private MetricConfigUtil() {
    }

    private static ObjectMapper newMapper() {
        SimpleModule module = new SimpleModule("SeriesKeyText", Version.unknownVersion());
        module.addKeyDeserializer(SeriesKey.class, new KeyDeserializer() {
            @Override
            public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException {
                String[] parts = key.split("\\|", -1);
                if (parts.length != 3) {
                    throw new IOException("Series key must be ci|resource|metricType: " + key);
                }
                return new SeriesKey(parts[0], parts[1], parts[2]);
            }
        });
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(module);
        return mapper;
    }

    public static Object deserializeObjectCustom(String json, Class<?> c) throws IOException {
        if (json == null) {
            throw new IOException("No JSON to read as " + c.getSimpleName());
        }
        return fMapper.readValue(json, c);
    }

    /** Copies the staged defaults, globals and per-series settings into the target; staged values win. */
    public static void joinStagedConfig(MetricConfig target, MetricConfig staged) {
        if (staged == null) {
            return;
        }
        target.getDefaults().putAll(staged.getDefaults());
        target.getGlobals().putAll(staged.getGlobals());
        for (Map.Entry<SeriesKey, Map<String, String>> e : staged.getFilterMap().entrySet()) {
            Map<String, String> settings = target.getFilterMap().computeIfAbsent(e.getKey(), k -> new HashMap<>());
            if (e.getValue() != null) {
                settings.putAll(e.getValue());
            }
        }
    }
}
