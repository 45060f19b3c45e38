/*
 * Player screen that ties AudioplayerActivity to one playlist manager's shared playlist and to
 * four per-item callback classes made by the factory overrides. Downloads end in
 * handleDownloadResult, which plays the result with downloadError. Track info reaches the screen
 * through updateTrackView, which passes the inherited fields plus infoSubtitle to putInfo.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413454_a18123be97's player screen, with the fields and helpers that its callbacks
 * (TrackDownloadCallback, ShowTrackInfoCallback, ShowTrackInfoRunnable,
 * ShowTrackInfoErrorRunnable) use. Its title, artist, album, genre and comment fields are
 * AudioplayerActivity's.
 */
public class Audioplayer_1590413454_a18123be97 extends AudioplayerActivity {
	/**
	 * Passed to playDownloaded as the message; null until something stores one.
	 */
	String downloadError;
	String infoSubtitle;
	boolean showTrackInfo;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413454_a18123be97_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413454_a18123be97_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413454_a18123be97_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413454_a18123be97_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new TrackDownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new ShowTrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new ShowTrackInfoErrorRunnable(this);
	}

	static void handleDownloadResult(final Audioplayer_1590413454_a18123be97 activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.downloadError);
	}

	static void updateTrackView(final Audioplayer_1590413454_a18123be97 activity) {
		// Arguments are read at call time in the order title, artist, album, genre, comment,
		// subtitle, so callers set all six first.
		activity.putInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoSubtitle);
	}
}
