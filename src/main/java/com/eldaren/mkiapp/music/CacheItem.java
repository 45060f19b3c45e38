/*
 * Holds cache bookkeeping for one track. A new item starts READY, with an empty path, size 0 and
 * flag false, and empty returns exactly such an item.
 */
package com.eldaren.mkiapp.music;

/**
 * One track of an AudioCacheMap: where its file is, whether the file is downloaded, and its state.
 */
public class CacheItem {
	public enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/** READY is the idle state. */
	CacheState state = CacheState.READY;
	String filePath = "";
	int size;
	/** Whether the file at filePath is downloaded. */
	boolean flag;

	/** The item of a track the cache does not hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
