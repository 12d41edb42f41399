// Stand-in for the metric library's MidCacheMessage (com.snc.sa.metric.debug): the answer to a cache debug request.
// JSON: {"cacheName":..,"key":..,"executionState":..,"executionMessage":..,"cacheCount":..,"keyFound":..,"keyValue":..}.
package com.snc.sa.metric.debug;

import com.snc.sa.metric.common.model.CacheKeyPair;

public class MidCacheMessage extends DebugMessage {

    private String fCacheName;
    private String fKey;
    private int fCacheCount;
    private boolean fKeyFound;
    private String fKeyValue;

    public MidCacheMessage(CacheKeyPair cacheKey) {
        if (cacheKey != null) {
            fCacheName = cacheKey.getCacheName();
            fKey = cacheKey.getKey();
        }
    }

    public String getCacheName() {
        return fCacheName;
    }

    public String getKey() {
        return fKey;
    }

    public int getCacheCount() {
        return fCacheCount;
    }

    public void setCacheCount(int cacheCount) {
        fCacheCount = cacheCount;
    }

    public boolean isKeyFound() {
        return fKeyFound;
    }

    public void setKeyFound(boolean keyFound) {
        fKeyFound = keyFound;
    }

    public String getKeyValue() {
        return fKeyValue;
    }

    public void setKeyValue(String keyValue) {
        fKeyValue = keyValue;
    }
}
