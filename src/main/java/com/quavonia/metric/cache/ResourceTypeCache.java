/*
 * Ignite cache named "resourceType" that maps a ResourceTypeCacheKey built from a CI sys_id and a
 * resource sys_id to the resource's type name. MetricSchemaCache reads it when a batch's subject
 * is not the CI itself. Unlike the registration caches, it is partitioned with backups instead of
 * replicated on every node.
 */
package com.quavonia.metric.cache;

import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.model.ResourceTypeCacheKey;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

public class ResourceTypeCache extends IgniteBaseCache <ResourceTypeCacheKey, String> {
    public ResourceTypeCache(){
        super("resourceType");
    }

    public ResourceTypeCache(boolean initialize){
        super("resourceType", initialize);
    }

    protected CacheConfiguration<ResourceTypeCacheKey, String> getCacheConfiguration()
    {
        CacheConfiguration<ResourceTypeCacheKey,String> resourceType =  new CacheConfiguration();
        resourceType.setCacheMode(CacheMode.PARTITIONED);
        // One backup copy per partition, so each entry lives on two nodes.
        resourceType.setBackups(1);
        resourceType.setCopyOnRead(false);
        // On-heap caching defaults to true. Write sync and statistics use the same keys and
        // defaults as the registration caches.
        boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
        if (onHeap){
            resourceType.setOnheapCacheEnabled(true);
        }
        boolean cacheWriteSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
        if (cacheWriteSync){
            resourceType.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
        }
        boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
        if (collectCacheStatistics){
            resourceType.setStatisticsEnabled(true);
        }
        return resourceType;
    }
}
