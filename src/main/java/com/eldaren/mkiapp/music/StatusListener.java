/*
 * Callback through which a cache reports each item's new state, keyed by its URI.
 */
package com.eldaren.mkiapp.music;

/**
 * Told of every state change of an item in an AudioCacheMap.
 */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
