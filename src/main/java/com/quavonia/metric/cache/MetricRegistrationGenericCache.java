/*
 * Base class for the metric registration caches. It sets the Ignite cache configuration and the
 * data streamer sizes from MetricFactory config keys. Subclasses supply the two JSON insert hooks.
 * Deletion works by sys_id, not by cache key: deleteRecord reads "deleted_sys_id", checks it with
 * contains, then calls delete. Both contains and delete run a full scan query that compares each
 * entry's getSysId case-insensitively, so one delete scans the cache twice.
 */
package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.cache.model.BaseCacheEntry;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;

import java.util.List;

import javax.cache.Cache;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MetricRegistrationGenericCache<K, V extends BaseCacheEntry> extends IgniteBaseCache<K, V> {
    protected static AnalyticsLog fLog = AnalyticsLog.getLogger(MetricRegistrationGenericCache.class);
    public static final String DELETED_SYS_ID="deleted_sys_id";
    public MetricRegistrationGenericCache(String cacheName) {
        super(cacheName);
    }

    public MetricRegistrationGenericCache(String cacheName, boolean initialize) {
        super(cacheName,initialize);
    }

    public abstract void insertOrUpdateRecord(JSONObject jsonData);

    public abstract void insertUsingStreamer(JSONObject jsonObj);

    public void  deleteRecord(JSONObject jsonObj) throws JSONException {
        // getString throws JSONException when the field is absent. An empty id, or one that no
        // entry holds, only logs a warning and returns.
        String sysId = jsonObj.getString(DELETED_SYS_ID);
        if (StringUtil.nil(sysId) || (! contains(sysId))){
            fLog.warn(String.format("Invalid " + DELETED_SYS_ID + "(val:%s). Either it is empty or associated CacheEntry does not exist",sysId));
            return;
        }

        delete(sysId);
    }

    protected CacheConfiguration<K,V> getCacheConfiguration()
    {
        CacheConfiguration<K,V> cacheConfig = new CacheConfiguration();
        // REPLICATED keeps a full copy on every node. With copyOnRead off, reads may hand back the
        // stored value objects themselves.
        cacheConfig.setCacheMode(CacheMode.REPLICATED);
        cacheConfig.setCopyOnRead(false);
        // Write sync defaults to true, which makes writes wait for every node (FULL_SYNC).
        // Statistics default to off.
        boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
        if (cacheWriteSync){
            cacheConfig.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
        }
        boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
        if (collectCacheStatistics){
            cacheConfig.setStatisticsEnabled(true);
        }
        return cacheConfig;
    }

    protected void setStreamerProperties(){
        // The value -1 means the key is unset, so Ignite's default parallel operation count is
        // kept. The buffer size defaults to 100*1024 = 102400.
        int thread_count = MetricFactory.getConfig().valueAsInteger("ignite_data_streamer_thread_count", -1);
        if (thread_count != -1) {
            fStreamer.perNodeParallelOperations(thread_count);
        }
        fStreamer.perNodeBufferSize(MetricFactory.getConfig().valueAsInteger("ignite_data_streamer_buffer_size", 100*1024));
    }

    public boolean contains(String entrySysId) {
        // A nil id logs an error and reports false without scanning.
        if(StringUtil.nil(entrySysId)){
            fLog.error("Illegal argument, the requiered data is null: " + entrySysId);
            return false;
        }
        ScanQuery<K, BaseCacheEntry> scan = new ScanQuery<>(new IgniteBiPredicate<K, BaseCacheEntry>() {
            @Override
            public boolean apply(K key, BaseCacheEntry result ) {
                return result.getSysId().equalsIgnoreCase(entrySysId);
            }
        });
        // getAll gathers every match, though only emptiness is checked; the cost grows with cache
        // size.
        return !getCache().query(scan).getAll().isEmpty();
    }

    public boolean delete(String entrySysId){
        if(StringUtil.nil(entrySysId)){
            fLog.error("Illegal argument, the required data is null: " + entrySysId);
            return false;
        }
        ScanQuery<K, BaseCacheEntry> scan = new ScanQuery<>(new IgniteBiPredicate<K, BaseCacheEntry>() {
            @Override
            public boolean apply(K key, BaseCacheEntry result ) {
                return result.getSysId().equalsIgnoreCase(entrySysId);
            }
        });
        boolean removed = false;
        List<Cache.Entry<K, BaseCacheEntry>> toBeDeletedEntry = getCache().query(scan).getAll();
        if (!toBeDeletedEntry.isEmpty()){
            // Only the first match is removed. If several entries share the sys_id (ignoring
            // case), the rest stay. The result is Ignite's remove result.
            K key = toBeDeletedEntry.get(0).getKey();
            removed = getCache().remove(key);
        } else {
            fLog.error("Failed to find entry in the map for sysid " + entrySysId);
        }
        return removed;
    }
}
