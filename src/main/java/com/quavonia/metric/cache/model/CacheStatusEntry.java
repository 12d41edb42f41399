/*
 * Holds one last-updated time in milliseconds, set only by the constructor, beside the inherited
 * sys_id.
 */
package com.quavonia.metric.cache.model;

public class CacheStatusEntry extends BaseCacheEntry{

	private long fLastUpdatedTimeMs;
	
	public CacheStatusEntry(long lastUpdatedMs) {
		fLastUpdatedTimeMs = lastUpdatedMs;
	}
	
	public long getLastUpdatedTimeMs() {
		return fLastUpdatedTimeMs;
	}
}
