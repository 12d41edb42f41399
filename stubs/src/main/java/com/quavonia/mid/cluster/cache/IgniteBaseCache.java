// Stand-in for the MID Server's Ignite cache base class (com.quavonia.mid.cluster.cache.IgniteBaseCache):
// a named Ignite cache (getOrCreateCache of the subclass's configuration plus the name) together with a data
// streamer into it, on the node started by IgniteClusterManager. With initialize=false the cache and the
// streamer are obtained on first use.
package com.quavonia.mid.cluster.cache;

import com.quavonia.mid.cluster.ignite.IgniteClusterManager;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.stream.StreamReceiver;

public abstract class IgniteBaseCache<K, V> implements IBaseCache<K, V> {

    private static final long DEFAULT_AUTO_FLUSH_FREQUENCY = 1000L;

    private final String fCacheName;

    private transient IgniteCache<K, V> fCache;

    protected transient IgniteDataStreamer<K, V> fStreamer;

    public IgniteBaseCache(String cacheName) {
        this(cacheName, true);
    }

    public IgniteBaseCache(String cacheName, boolean initialize) {
        fCacheName = cacheName;
        if (initialize) {
            initialize();
        }
    }

    private synchronized void initialize() {
        if (fCache != null) {
            return;
        }
        Ignite ignite = IgniteClusterManager.getIgnite();
        if (ignite == null) {
            throw new IllegalStateException("The Ignite node is not running, cannot open cache " + fCacheName);
        }
        CacheConfiguration<K, V> cfg = getCacheConfiguration();
        cfg.setName(fCacheName);
        IgniteCache<K, V> cache = ignite.getOrCreateCache(cfg);

        fStreamer = ignite.dataStreamer(fCacheName);
        fStreamer.autoFlushFrequency(DEFAULT_AUTO_FLUSH_FREQUENCY);
        setStreamerProperties();
        StreamReceiver<K, V> receiver = getDataStreamerReceiver();
        if (receiver != null) {
            fStreamer.receiver(receiver);
        }
        fCache = cache;
    }

    protected CacheConfiguration<K, V> getCacheConfiguration() {
        return new CacheConfiguration<>();
    }

    /** Called after fStreamer is created (with autoFlushFrequency 1 s); subclasses tune the streamer here. */
    protected void setStreamerProperties() {
    }

    /** A non-null receiver is set on the streamer after setStreamerProperties(). */
    protected StreamReceiver<K, V> getDataStreamerReceiver() {
        return null;
    }

    protected IgniteCache<K, V> getCache() {
        if (fCache == null) {
            initialize();
        }
        return fCache;
    }

    public IgniteDataStreamer<K, V> getStreamer() {
        if (fCache == null) {
            initialize();
        }
        return fStreamer;
    }

    @Override
    public V get(K key) {
        return getCache().get(key);
    }

    @Override
    public void put(K key, V value) {
        getCache().put(key, value);
    }

    @Override
    public boolean remove(K key) {
        return getCache().remove(key);
    }

    @Override
    public boolean containsKey(K key) {
        return getCache().containsKey(key);
    }

    @Override
    public void clear() {
        getCache().clear();
    }

    public V localPeek(K key, CachePeekMode... peekModes) {
        return getCache().localPeek(key, peekModes);
    }

    public void addToStream(K key, V value) {
        getStreamer().addData(key, value);
    }

    public void addData(K data) {
        throw new UnsupportedOperationException("addData is not supported by cache " + fCacheName);
    }

    public int getCacheCount() {
        return getCache().size(CachePeekMode.PRIMARY);
    }

    public <R> QueryCursor<R> query(Query<R> query) {
        return getCache().query(query);
    }

    @Override
    public synchronized void closeStreamer(boolean cancel) {
        if (fStreamer != null) {
            fStreamer.close(cancel);
        }
    }

    @Override
    public synchronized void close() {
        closeStreamer(false);
        if (fCache != null) {
            fCache.close();
        }
        fCache = null;
        fStreamer = null;
    }
}
