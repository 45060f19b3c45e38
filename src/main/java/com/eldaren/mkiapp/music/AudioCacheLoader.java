/*
 * Reads a cache file and reports the outcome, one request at a time on the IntentService worker
 * thread. It reads the named file through AudioCacheMap.read and hands the map to
 * AudioCacheService, where the saver can later find it by the same file name. The result goes out
 * as a local broadcast whose action ends in the result.
 */
package com.eldaren.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME and registers its map with AudioCacheService under that name, then
 * answers with LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String fileName = intent.getStringExtra("com.example.app.music.extra.FILENAME");
		String result;
		try {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// answers FILE_NOT_FOUND rather than ERROR. An unknown state name in the file makes
			// valueOf throw IllegalArgumentException, which answers ERROR, and the map is
			// registered only when the read succeeds.
			AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException exception) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException exception) {
			result = "ERROR";
		}
		// putExtras copies every extra of the request, FILENAME included, so a receiver can tell
		// which cache the answer is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.app.music.AudioCacheLoader.broadcast." + result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
