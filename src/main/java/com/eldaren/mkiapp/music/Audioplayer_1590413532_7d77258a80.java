/*
 * Player screen that ties AudioplayerActivity to one playlist manager and four per-item callback
 * classes. Its callbacks write the edit fields and editPending, then call updateTrackView, which
 * passes the six edit fields to putInfo. Finished downloads go through handleDownloadResult, which
 * plays them with lastErrorMessage.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413532_7d77258a80's player screen, with the fields and helpers that its callbacks
 * (Audioplayer_1590413532_7d77258a80_DownloadCallback, _TrackInfoCallback, _NotCachedTask and
 * _ErrorTask) use.
 */
public class Audioplayer_1590413532_7d77258a80 extends AudioplayerActivity {
	/**
	 * Set by the download callback for cancel or error codes only; null until one arrives.
	 */
	String lastErrorMessage;
	String editItemName;
	String editTitle;
	String editArtist;
	String editAlbum;
	String editComment;
	String editItemPath;
	/**
	 * Set to true by the track-info and not-cached callbacks before dialog 2 opens.
	 */
	boolean editPending;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413532_7d77258a80_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413532_7d77258a80_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413532_7d77258a80_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413532_7d77258a80_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new Audioplayer_1590413532_7d77258a80_DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audioplayer_1590413532_7d77258a80_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new Audioplayer_1590413532_7d77258a80_NotCachedTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audioplayer_1590413532_7d77258a80_ErrorTask(this);
	}

	static void handleDownloadResult(final Audioplayer_1590413532_7d77258a80 activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.lastErrorMessage);
	}

	static void updateTrackView(final Audioplayer_1590413532_7d77258a80 activity) {
		// Argument order is item name, title, artist, album, comment, path, read at call time, so
		// the callbacks write all six fields before calling this.
		activity.putInfo(activity.editItemName, activity.editTitle, activity.editArtist, activity.editAlbum, activity.editComment, activity.editItemPath);
	}
}
