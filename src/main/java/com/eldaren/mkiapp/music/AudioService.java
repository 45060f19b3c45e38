/*
 * Plays one file at a time. Each PLAY start releases the current MediaPlayer, looks up the track's
 * title in the shared playlist, and prepares and starts a new player on the file path carried in
 * the intent's data. The playlist is a static volatile reference that the managers replace when
 * they load or expand one. A player lives until the next PLAY, a failed prepare, or onDestroy.
 */
package com.eldaren.mkiapp.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays a downloaded track with a MediaPlayer. The playlist managers hand it
 * the current playlist, from which it takes the playing track's title.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.eldaren.mkiapp.music.AudioService.action.PLAY";
	static final String EXTRA_URL = "com.eldaren.mkiapp.music.AudioService.extra.URL";

	private static volatile Playlist playlist;

	private MediaPlayer player;
	/** The playing track's title, or null when the playlist does not hold it. */
	String title;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	/** Plays the file at path, the cached download of the track at url. */
	static Intent createPlayIntent(final Context context, final String url, final String path) {
		// The path travels as a file URI in the intent's data, and onStartCommand reads it back
		// with getPath. The URL goes as an extra and is used only to find the title.
		Intent intent = new Intent(ACTION_PLAY, Uri.fromFile(new java.io.File(path)), context, AudioService.class);
		intent.putExtra(EXTRA_URL, url);
		return intent;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or any other action only returns START_NOT_STICKY and leaves the current
		// player playing.
		if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
			release();
			title = findTitle(intent.getStringExtra(EXTRA_URL));
			player = new MediaPlayer();
			try {
				player.setDataSource(intent.getData().getPath());
				player.prepare();
				player.start();
			} catch (IOException exception) {
				exception.printStackTrace();
				release();
			}
		}
		return START_NOT_STICKY;
	}

	private static String findTitle(final String url) {
		// Copied to a local so that a playlist swapped in during the loop cannot mix two lists. A
		// playlist without tracks, or a URL it does not hold, gives null.
		Playlist current = playlist;
		if ((current != null) && (current.tracks != null)) {
			for (AudioItem item : current.tracks) {
				if ((item.url != null) && item.url.equals(url)) {
					return item.title;
				}
			}
		}
		return null;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
