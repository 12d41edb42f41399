/*
 * Caches maintenance registrations from JSON rows, keyed by the row's ci_id, with the row's sys_id
 * wrapped in a BaseCacheEntry; the direct and streamer paths build identical pairs.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.cache.model.BaseCacheEntry;

import org.json.JSONObject;

public class MetricMaintRegistrationCache extends MetricRegistrationGenericCache<String, BaseCacheEntry> {
    private static final String CI_ID = "ci_id";

    public MetricMaintRegistrationCache(String tableName) {
        super(tableName);
    }

    @Override
    public void insertOrUpdateRecord(JSONObject jsonObj) {
        // Unlike in Metric2CICache, the key is not checked before the write.
        String ciId = jsonObj.optString(CI_ID);
        String sysId = jsonObj.optString("sys_id");
        put(ciId, new BaseCacheEntry(sysId));
    }

    @Override
    public void insertUsingStreamer(JSONObject jsonObj) {
        String ciId = jsonObj.optString(CI_ID);
        String sysId = jsonObj.optString("sys_id");
        addToStream(ciId, new BaseCacheEntry(sysId));
    }
}
