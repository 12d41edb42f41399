package com.quavonia.metric.cache;

import com.quavonia.mid.cluster.cache.IBaseCache;

/**
 * Common accessor to get and set data in a cache, moving entries from the legacy cache to the new cache on lookup.
 * @param <L> key type of legacy cache;
 * @param <N> key type of new cache;
 * @param <V> value type of two cache;
 */
public abstract class CacheAccessor<L, N, V> implements ICacheAccessor<L, N, V> {
	public IBaseCache<L, V> fLegacyCache;
	public IBaseCache<N, V> fCache;

	public CacheAccessor(IBaseCache<L, V> legacyCache, IBaseCache<N, V> cache) {
		fLegacyCache = legacyCache;
		fCache = cache;
	}

	/**
	 * On a miss, any legacy entry is moved first. The result can still be null when neither cache
	 * holds the key.
	 */
	@Override
	public V get(N newKey) {
		if (fCache.containsKey(newKey))
			return fCache.get(newKey);

		checkAndMoveCacheEntry(newKey);
		return fCache.get(newKey);
	}

	@Override
	public void put(N newKey, V value) {
		fCache.put(newKey, value);
	}

	@Override
	public void remove(N key) {
		// The legacy entry is removed too, otherwise the next lookup would move it back.
		if (fCache.containsKey(key))
			fCache.remove(key);
		if (fLegacyCache != null) { // remove it in old cache too
			fLegacyCache.remove(getOldKeyFromNew(key));
		}
	}

	/**
	 * This is not read-only: a legacy hit is moved into the new cache.
	 */
	@Override
	public boolean containsKey(N newKey) {
		if (fCache.containsKey(newKey)) {
			return true;
		}

		checkAndMoveCacheEntry(newKey);
		return fCache.containsKey(newKey);
	}

	@Override
	public void clear() {
		if(fLegacyCache != null) {
			fLegacyCache.clear();
		}
		fCache.clear();

	}

	@Override
	public abstract L getOldKeyFromNew(N newKey);

	/**
	 * With no legacy cache there is nothing to move. The entry is put in the new cache before it
	 * is removed from the legacy one, so it is never absent from both.
	 */
	private void checkAndMoveCacheEntry(N newKey) {
		if (fLegacyCache == null)
			return;

		L oldKey = getOldKeyFromNew(newKey);
		if (oldKey != null && fLegacyCache.containsKey(oldKey)) {
			V val = fLegacyCache.get(oldKey);
			fCache.put(newKey, val);
			fLegacyCache.remove(oldKey);
		}
	}
}
