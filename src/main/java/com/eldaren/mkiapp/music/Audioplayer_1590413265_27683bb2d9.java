/*
 * A module's player screen that forwards the playlist hooks to its own manager and replaces all
 * four callback factories with its own classes. Those callbacks keep their state in the fields
 * below rather than the base's. The static helpers here hide the base's helpers of the same names,
 * so which one runs depends on the class a caller names.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413265_27683bb2d9's player screen, with the fields and helpers that its callbacks
 * (Audioplayer_1590413265_27683bb2d9_DownloadCallback, _TrackInfoCallback, _NotCachedTask and
 * _ErrorTask) use.
 */
public class Audioplayer_1590413265_27683bb2d9 extends AudioplayerActivity {
	/**
	 * Recorded by this module's download callback for cancelled and failed downloads, and shown
	 * when a download fails.
	 */
	String lastErrorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	boolean showingTrackInfo;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413265_27683bb2d9_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413265_27683bb2d9_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413265_27683bb2d9_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413265_27683bb2d9_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new Audioplayer_1590413265_27683bb2d9_DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audioplayer_1590413265_27683bb2d9_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new Audioplayer_1590413265_27683bb2d9_NotCachedTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audioplayer_1590413265_27683bb2d9_ErrorTask(this);
	}

	/**
	 * Calls the base's playDownloaded with this class's message rather than statusMessage.
	 */
	static void handleDownloadResult(final Audioplayer_1590413265_27683bb2d9 activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.lastErrorMessage);
	}

	static void updateTrackView(final Audioplayer_1590413265_27683bb2d9 activity) {
		// Shows six fields, leaving out the year and the URL that the base helper includes.
		activity.putInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackPath);
	}
}
