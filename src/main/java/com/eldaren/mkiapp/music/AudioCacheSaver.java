/*
 * Saves a registered cache on request. onStartCommand puts the service in the foreground before
 * the IntentService queues the intent. onHandleIntent then looks up the map by file name on the
 * worker thread and writes it under the map's lock. A name with no registered map and a failed
 * write both answer ERROR, and the request's extras are echoed so that the caller can match the
 * answer.
 */
package com.eldaren.mkiapp.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the cache file of that name,
 * then answers with SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started as foreground services and show this while they
	 * write. AudioCacheService has made the channel.
	 */
	static void showForeground(final Service service) {
		// Both services use the notification ID R.id.audio_cache_notification, so when both run
		// they show one notification. Its channel, audio_cache, must already exist on platforms
		// that have channels.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on every start, before super queues the intent, so the service is in the foreground
		// before any work begins.
		showForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String fileName = intent.getStringExtra("com.example.app.music.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.app.music.AudioCacheSaver.broadcast." + result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
