/*
 * A distributed cache that maps metric identifiers to Metric2CiCacheEntry records, filled from
 * JSON rows either by a direct put or through the data streamer. Each ingested row also feeds the
 * CI-type and resource-type caches taken from MetricCacheFactory, so those lookups stay in step
 * with the map. The cache is partitioned with one backup, and getNumberOfActiveRecords counts
 * active entries with a scan query across it.
 */
package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.cache.model.Metric2CiCacheEntry;
import com.quavonia.metric.model.ResourceTypeCacheKey;

import javax.cache.CacheException;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.json.JSONException;
import org.json.JSONObject;

public class Metric2CICache extends MetricRegistrationGenericCache<String, Metric2CiCacheEntry> {

    public static final String METRIC_IDENTIFIER = "metric_identifier";

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());
    
    public Metric2CICache(String tableName) {
        super(tableName);
    }

    public Metric2CICache(String tableName, boolean initialize) {
        super(tableName, initialize);
    }

    public int getNumberOfActiveRecords() {
	    int activeRecords = 0;		
	    try {
	    	// The filter visits every entry in the cache, and getAll brings every matching entry
	    	// back just to count them, so the cost grows with the number of active records.
	    	ScanQuery<String, Metric2CiCacheEntry> scan = new ScanQuery<String, Metric2CiCacheEntry>(
	    			new IgniteBiPredicate<String, Metric2CiCacheEntry>() {
	    				@Override
						public boolean apply(String key, Metric2CiCacheEntry result) {                    
	    					return result.isActive();
	    				}
	    			});
	    	activeRecords = getCache().query(scan).getAll().size();
		}catch (CacheException ex) {
			// A failed query is logged and reported as 0 active records, which makes the limit
			// check in Metric2CI read as not reached.
			fLog.error("Failed to find active map entries", ex);
		}
		
		return activeRecords;
	}

	public Metric2CiCacheEntry getValue(String identifier) {
		Metric2CiCacheEntry result = this.get(identifier);
		if (result != null ) {
	        return result;
		}
		// Callers get an empty entry instead of null, so a miss never needs a null check.
		return new Metric2CiCacheEntry();
	}
	
    @Override
    public void insertOrUpdateRecord(JSONObject jsonObj) {
        // optString returns a default instead of throwing when the field is missing; a nil
        // identifier is logged and the row is skipped.
        String identifier = jsonObj.optString(METRIC_IDENTIFIER);
        if (StringUtil.nil(identifier)) {
            fLog.error("Metric identifier is nil for metric map entry");
            return;
        }
        Metric2CiCacheEntry entry = processRecord(jsonObj);
        put(identifier,entry);
    }

    @Override
    public void deleteRecord(JSONObject jsonObj) throws JSONException {
        String identifier = jsonObj.optString(METRIC_IDENTIFIER);
        if(StringUtil.notNil(identifier)) {
            remove(identifier);
        } else {
            fLog.warn("Trying to remove MetricMap entry for non-exist identifier");
        }
    }

    /**
     * Both ingestion paths share this side effect: the CI's type is streamed into the ciType
     * cache, and the resource type into the resourceType cache keyed by CI sys_id plus resource
     * id, only when a resource id is present.
     */
    private Metric2CiCacheEntry processRecord(JSONObject jsonObj) {
        Metric2CiCacheEntry entry = new Metric2CiCacheEntry(jsonObj);
        String ciSysId = entry.getCiSysId();

        CiTypeCache ciTypeCache = (CiTypeCache) MetricCacheFactory.getMetricCache("ciType");
        ciTypeCache.addToStream(ciSysId, entry.getCiType());

        String resourceId = entry.getResourceId();
        if (!StringUtil.isWhiteSpace(resourceId)) {
            ResourceTypeCache resTypeCache = (ResourceTypeCache) MetricCacheFactory.getMetricCache(
                    "resourceType");
            ResourceTypeCacheKey key = new ResourceTypeCacheKey(ciSysId, resourceId);
            resTypeCache.addToStream(key, entry.getResourceType());
        }
        return entry;
    }

	/**
	 * Configure cache
	 */
	@Override
	protected CacheConfiguration<String, Metric2CiCacheEntry> getCacheConfiguration() {
		CacheConfiguration<String, Metric2CiCacheEntry> cacheConfig = new CacheConfiguration<String, Metric2CiCacheEntry>();
		cacheConfig.setCacheMode(CacheMode.PARTITIONED); // default
		cacheConfig.setBackups(1); // number of backup copies
		// With copyOnRead off, Ignite can hand back the stored on-heap instance, so changing an
		// entry returned by get can change the cached one.
		cacheConfig.setCopyOnRead(false);

		// keep entries on the java heap
		boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
		if (onHeap)
			cacheConfig.setOnheapCacheEnabled(true);

		// wait for writes to be backed up
		boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
		// FULL_SYNC makes a write wait until both the primary and the backup copies are updated.
		if (cacheWriteSync)
			cacheConfig.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);

		// enable cache statistics
		boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics",
				false);
		if (collectCacheStatistics)
			cacheConfig.setStatisticsEnabled(true);
		return cacheConfig;
	}

	@Override
	public void insertUsingStreamer(JSONObject jsonObj) {
        String identifier = jsonObj.optString(METRIC_IDENTIFIER);
        if (StringUtil.nil(identifier)) {
            fLog.error("Metric identifier is nil for metric map entry");
            return;
        }
        Metric2CiCacheEntry entry = processRecord(jsonObj);
        addToStream(identifier,entry);
	}

}
