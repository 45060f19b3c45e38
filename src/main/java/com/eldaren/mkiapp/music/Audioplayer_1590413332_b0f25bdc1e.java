/*
 * AudioplayerActivity subclass that binds the shared player to one playlist manager and to its own
 * callback classes. Each factory override returns a new callback tied to this screen and, where
 * given, an item. The callbacks write the fields below, then call the helpers here, which forward
 * to inherited methods.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413332_b0f25bdc1e's player screen, with the fields and helpers that its callbacks
 * (DownloadCallbackAdapter, TrackInfoResultCallback, ShowTrackInfoTask, TrackInfoErrorTask) use.
 */
public class Audioplayer_1590413332_b0f25bdc1e extends AudioplayerActivity {
	/**
	 * Passed to playDownloaded by handleDownloadResult as the message; it starts as null until
	 * something stores a value.
	 */
	String errorMessage;
	String trackUrl;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackExtra;
	String trackDuration;
	boolean infoLoaded;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413332_b0f25bdc1e_PlaylistManager.getPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413332_b0f25bdc1e_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413332_b0f25bdc1e_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413332_b0f25bdc1e_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new DownloadCallbackAdapter(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new TrackInfoResultCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new TrackInfoErrorTask(this);
	}

	static void handleDownloadResult(final Audioplayer_1590413332_b0f25bdc1e activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.errorMessage);
	}

	void hideProgress() {
		hideLoading();
	}

	void updateTrackInfoView() {
		// Arguments go to putInfo in this fixed order, from trackUrl first to trackDuration last,
		// and are read at call time, so a callback sets all six fields before calling this.
		putInfo(trackUrl, trackArtist, trackAlbum, trackGenre, trackExtra, trackDuration);
	}

	/** Leaves the loading state for the track info: the pending request is done with. */
	void showTrackInfoState() {
		cancelTrackInfo();
		hideLoading();
	}
}
