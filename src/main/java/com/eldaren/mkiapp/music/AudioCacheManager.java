/*
 * Names what a bound caller can do with the current cache: pick or preload a cache by key, start,
 * cancel and delete downloads by URI, and read or set an item's fields. The item methods take the
 * same URI keys and arguments as AudioCacheMap's methods of the same names.
 */
package com.eldaren.mkiapp.music;

import android.app.PendingIntent;

/**
 * The audio cache as a bound caller uses it (AudioCacheService through its ServiceBinder).
 */
public interface AudioCacheManager {
	void selectCache(String key);

	void preloadCache(String key);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadItem(String uri);

	void cancelDownload(String uri);

	boolean deleteItem(String uri);

	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	String getFilePath(String uri);

	String getItemName(String uri);

	String getCacheDirectory();

	void setItemSize(String uri, int size);

	void setItemSizeAndState(String uri, int size, CacheItem.CacheState state);

	void setItemState(String uri, CacheItem.CacheState state);

	void setItemFlag(String uri, boolean flag);
}
