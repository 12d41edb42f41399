// Stand-in for the MID Server's cache interface (com.quavonia.mid.cluster.cache.IBaseCache), implemented by
// IgniteBaseCache and by the project's in-memory caches.
package com.quavonia.mid.cluster.cache;

public interface IBaseCache<K, V> {

    boolean containsKey(K key);

    void clear();

    void put(K key, V value);

    V get(K key);

    boolean remove(K key);

    void close();

    void closeStreamer(boolean cancel);
}
