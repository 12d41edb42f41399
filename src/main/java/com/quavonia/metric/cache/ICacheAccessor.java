package com.quavonia.metric.cache;

/**
 *
 * Cache accessor used to avoid directly talking to caches
 *
 */
public interface ICacheAccessor<L, N, V> {
	V get(N key);

	void put(N key, V value);

	void remove(N key);

	boolean containsKey(N key);

	void clear();

	/**
	 * Maps a key of type N to its type L counterpart.
	 */
	L getOldKeyFromNew(N newKey);
}
