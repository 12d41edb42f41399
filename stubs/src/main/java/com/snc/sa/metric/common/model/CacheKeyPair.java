// Stand-in for the metric library's CacheKeyPair (com.snc.sa.metric.common.model): a debug request naming a cache
// and a key in it. JSON: {"cacheName":..,"key":..}.
package com.snc.sa.metric.common.model;

import java.io.Serializable;

public class CacheKeyPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fCacheName;
    private String fKey;

    public CacheKeyPair() {
    }

    public String getCacheName() {
        return fCacheName;
    }

    public void setCacheName(String cacheName) {
        fCacheName = cacheName;
    }

    public String getKey() {
        return fKey;
    }

    public void setKey(String key) {
        fKey = key;
    }
}
