/*
 * Records, per table name, the last update time in milliseconds as CacheStatusEntry values in the
 * "sa_status" Ignite cache. updateLastUpdated and getLastUpdated both reject a nil name through
 * Preconditions. A name that was never recorded reads as 0. The JSON insert hooks required by the
 * base class are empty here, so JSON rows are never loaded into this cache.
 */
package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.cache.model.CacheStatusEntry;

import java.util.Iterator;

import javax.cache.Cache;

import org.apache.ignite.IgniteCache;
import org.json.JSONObject;

public class MetricRegistrationCacheStatus extends MetricRegistrationGenericCache<String, CacheStatusEntry> {
    public static final String SA_STATUS_TABLE_NAME = "sa_status";
    protected static AnalyticsLog fLog = AnalyticsLog.getLogger(MetricRegistrationCacheStatus.class);
    public MetricRegistrationCacheStatus() {
        super(SA_STATUS_TABLE_NAME);
    }

    public MetricRegistrationCacheStatus(boolean initialize) {
        super(SA_STATUS_TABLE_NAME,initialize);
    }

    /**
     * No-op: a JSON row passed here is ignored.
     */
    @Override
    public void insertOrUpdateRecord(JSONObject jsonData) {
    }

    @Override
    public void insertUsingStreamer(JSONObject jsonObj) {
    }

    public boolean updateLastUpdated(String tableName, long lastUpdatedMillis)
    {
        validateParams(tableName);
        // Always returns true; put overwrites any earlier time for the same name.
        return insertOrUpdateValue(tableName, lastUpdatedMillis);
    }

    public long getLastUpdated(String tableName)
    {
        validateParams(tableName);
        // A table that was never recorded yields 0 without reading an entry.
        if (!containsKey(tableName))
          return 0;
        CacheStatusEntry entry = get(tableName);
        return entry.getLastUpdatedTimeMs();
    }

    private void validateParams(String tableName)
    {
        Preconditions.checkArgument(StringUtil.notNil(tableName));
    }

    private boolean insertOrUpdateValue(String tableName, long lastUpdatedMillis)
    {
        put(tableName,new CacheStatusEntry(lastUpdatedMillis));
        return true;
    }

    /**
     * Builds a text dump: a banner line containing the table name, then one "name    millis" line
     * per entry, in the cache iterator's order.
     */
    public String printAll()
    {
        String result = "******************************" + SA_STATUS_TABLE_NAME +"****************************************\n";
        IgniteCache<String, CacheStatusEntry> cache = getCache();
        Iterator<Cache.Entry<String, CacheStatusEntry>> iterator = cache.iterator();
        while(iterator.hasNext()) {
            Cache.Entry<String, CacheStatusEntry> entry = iterator.next();
            result +=entry.getKey() +"    ";
            result += entry.getValue().getLastUpdatedTimeMs() + "\n" ;
        }
        return result;
    }
}
