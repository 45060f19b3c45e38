/*
 * Starts AudioCacheService with a DOWNLOAD request for one URL and listens on the local broadcast
 * bus for the answer about that URL. Each call to download registers its own receiver. The
 * receiver ignores broadcasts about other URLs and any status change other than a cancel. On the
 * first final broadcast it unregisters itself and then calls back.
 */
package com.eldaren.mkiapp.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a track through AudioCacheService and reports to a callback: first the status message
 * of a failed (-1) or cancelled (-3) download, then the result. A track the cache already holds is
 * a result at once.
 */
final class Downloader {
	interface DownloadCallback {
		void onDownloadResult(DownloadResult result);

		void onStatusChanged(String message, int code);
	}

	static final int STATUS_ERROR = -1;
	static final int STATUS_CANCELLED = -3;

	private static final String BROADCAST_PREFIX = "com.example.app.music.AudioCache.broadcast.";
	private static final String EXTRA_PREFIX = "com.example.app.music.extra.";

	private final Context context;

	Downloader(final Context context) {
		this.context = context;
	}

	void download(final String url, final DownloadCallback callback) {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST_PREFIX + "DOWNLOADED");
		filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
		filter.addAction(BROADCAST_PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before startService, so an answer that the service sends at
		// once is not missed.
		broadcastManager.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context receiverContext, final Intent intent) {
				String action = intent.getAction();
				// Only ALREADY_IN_CACHE and DOWNLOADED count as success. ERROR, and a
				// STATUS_CHANGE to CANCELLED, still produce a result, with success false.
				boolean success = action.endsWith(".ALREADY_IN_CACHE") || action.endsWith(".DOWNLOADED");
				if (!url.equals(intent.getStringExtra(EXTRA_PREFIX + (success ? "FROM_URI" : "FILE")))) {
					return;
				}
				if (action.endsWith(".ERROR")) {
					callback.onStatusChanged(intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE"), STATUS_ERROR);
				} else if (action.endsWith(".STATUS_CHANGE")) {
					// Every other state is a step on the way; a failed download ends with ERROR.
					if (!"CANCELLED".equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
						return;
					}
					// The cancel message comes from the app's own string resource, not from the
					// broadcast.
					callback.onStatusChanged(context.getString(R.string.download_cancelled), STATUS_CANCELLED);
				}
				// Unregistering before the callback runs means that no later broadcast reaches
				// this callback again, even if the callback starts a new download of the same URL.
				broadcastManager.unregisterReceiver(this);
				callback.onDownloadResult(new DownloadResult(url, intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"), success));
			}
		}, filter);
		Intent intent = new Intent("com.example.app.music.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		intent.putExtra(EXTRA_PREFIX + "FROM_URI", url);
		context.startService(intent);
	}
}
