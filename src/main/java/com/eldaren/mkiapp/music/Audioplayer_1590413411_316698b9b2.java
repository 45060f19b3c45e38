/*
 * Player screen that connects AudioplayerActivity to one playlist manager and to four per-item
 * callback classes made by the factory overrides. Its callbacks write the inherited info fields
 * and trackInfoReady, then call updateTrackView, which hands the six fields to putInfo. Finished
 * downloads go through handleDownloadResult with the last stored downloadMessage.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413411_316698b9b2's player screen, with the fields and helpers that its callbacks
 * (Audioplayer_1590413411_316698b9b2_DownloadCallback, _TrackInfoCallback, _NotCachedTask and
 * _ErrorTask) use. Its info fields are AudioplayerActivity's.
 */
public class Audioplayer_1590413411_316698b9b2 extends AudioplayerActivity {
	/**
	 * Set by the download callback only for cancel or error codes; null until then.
	 */
	String downloadMessage;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413411_316698b9b2_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413411_316698b9b2_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413411_316698b9b2_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413411_316698b9b2_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new Audioplayer_1590413411_316698b9b2_DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audioplayer_1590413411_316698b9b2_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new Audioplayer_1590413411_316698b9b2_NotCachedTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audioplayer_1590413411_316698b9b2_ErrorTask(this);
	}

	static void handleDownloadResult(final Audioplayer_1590413411_316698b9b2 activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.downloadMessage);
	}

	static void updateTrackView(final Audioplayer_1590413411_316698b9b2 activity) {
		// putInfo receives the fields in the order title, artist, album, year, comment, path, read
		// at call time, so they must already be set.
		activity.putInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
	}
}
