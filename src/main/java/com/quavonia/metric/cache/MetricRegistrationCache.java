/*
 * Caches metric registrations from JSON rows keyed by their source field, storing the source,
 * registration mode and sys_id in one entry. Both write paths share one parser and differ only in
 * using a direct put or the data streamer.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.cache.model.MetricRegistrationCacheEntry;

import org.json.JSONObject;

public class MetricRegistrationCache extends MetricRegistrationGenericCache<String, MetricRegistrationCacheEntry> {

    private static final String REGISTRATION_MODE = "registration_mode";

    /**
     * Protected, so code outside this package must subclass or use the public two-argument
     * constructor.
     */
    protected MetricRegistrationCache(String tableName) {
        super(tableName);
    }

    public MetricRegistrationCache(String tableName, boolean initialize) {
        super(tableName, initialize);
    }

    @Override
    public void insertOrUpdateRecord(JSONObject jsonData) {
        MetricRegistrationCacheEntry metricRegistration = parseMetricRegistration(jsonData);
        // Rows with the same source overwrite each other, leaving the latest registration.
        put(metricRegistration.getSource(), metricRegistration);
    }

    @Override
    public void insertUsingStreamer(JSONObject jsonData) {
        MetricRegistrationCacheEntry metricRegistration = parseMetricRegistration(jsonData);
        addToStream(metricRegistration.getSource(), metricRegistration);
    }


    private MetricRegistrationCacheEntry parseMetricRegistration(JSONObject jsonObj) {
        String mode = jsonObj.optString(REGISTRATION_MODE);
        String source = jsonObj.optString("source");
        String sysId = jsonObj.optString("sys_id");
        MetricRegistrationCacheEntry metricRegistration = new MetricRegistrationCacheEntry(source, mode);
        metricRegistration.setSysId(sysId);
        return metricRegistration;
    }
}
