/*
 * Records a finished download in a cache that may not be loaded. It takes the map
 * AudioCacheService has registered under the file name, or else reads the file, or else starts an
 * empty map. It then sets the item's path, flag and state and writes the whole map back. A
 * registered map is changed in place, so the service's copy and the file agree afterwards. Any
 * other action, or a failed read or write, still sends a broadcast, ending in ERROR.
 */
package com.eldaren.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one (SET_DOWNLOADED) in
 * that cache's file AUDIO_CACHE_FILENAME: item KEY, downloaded to PATH. Answers with SAVED or ERROR,
 * echoing the request's extras; AudioCacheService fires the autoplay intent on SAVED.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		AudioCacheSaver.showForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String result = "ERROR";
		if ("com.example.app.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String fileName = intent.getStringExtra("com.example.app.music.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.example.app.music.extra.KEY");
			try {
				// The cache as it stands in memory, else as its file holds it, else a new one.
				AudioCacheMap map = AudioCacheService.findMap(fileName);
				if (map == null) {
					try {
						map = AudioCacheMap.read(this, fileName);
					} catch (FileNotFoundException exception) {
						// A missing file means the cache has never been saved, so the item goes
						// into a new map, and write then creates the file.
						map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					}
				}
				map.setFilePath(key, intent.getStringExtra("com.example.app.music.extra.PATH"));
				// The flag is set before the state: setItemFlag moves this item to the newest end
				// and may evict older downloads, setting them READY, before this item becomes
				// DOWNLOADED.
				map.setItemFlag(key, true);
				map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException exception) {
				exception.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.app.music.AudioCacheUpdater.broadcast." + result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
