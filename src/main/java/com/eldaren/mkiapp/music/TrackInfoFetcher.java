/*
 * Runs each fetch on a new thread that picks one of three outcomes and posts it to the main
 * looper, where it runs only if the returned Request has not been cancelled. The outcome starts as
 * notCached and changes only when the item's path names an existing file. A successful read yields
 * a runnable that stores the duration and calls the callback; a RuntimeException yields failed. A
 * cancel takes effect only if it lands before the posted runnable checks the flag.
 */
package com.eldaren.mkiapp.music;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a track's cached file with MediaMetadataRetriever on a thread of its own, and
 * hands the outcome to the main thread: the tags, the item alone when the track is not in the
 * cache, or the failure.
 */
final class TrackInfoFetcher {
	/** A pending fetch; once cancelled, its outcome is dropped. */
	static final class Request {
		/**
		 * Volatile, so a cancel made on another thread is seen when the main thread checks the
		 * flag.
		 */
		private volatile boolean cancelled;

		void cancel() {
			cancelled = true;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	Request fetch(final AudioItem item, final TrackInfoCallback callback, final Runnable notCached, final Runnable failed) {
		final Request request = new Request();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable outcome = notCached;
				if ((item.path != null) && new File(item.path).isFile()) {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(item.path);
						final TrackInfo trackInfo = new TrackInfo();
						trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
						trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
						final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						outcome = new Runnable() {
							@Override
							public void run() {
								// The duration is written here, on the main thread together with
								// the callback, rather than on the worker thread.
								item.duration = duration;
								callback.onTrackInfo(trackInfo);
							}
						};
					} catch (RuntimeException exception) {
						outcome = failed;
					} finally {
						release(retriever);
					}
				}
				// Copied into a final local because the anonymous runnable below can only capture
				// effectively final variables.
				final Runnable result = outcome;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!request.cancelled) {
							result.run();
						}
					}
				});
			}
		}, "TrackInfoFetcher").start();
		return request;
	}

	private static void release(final MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException exception) {
			// Nothing is left to free.
		}
	}
}
