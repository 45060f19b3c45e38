/*
 * Player screen that ties AudioplayerActivity to one playlist manager and four per-item callback
 * classes. Its helpers are instance methods: onTrackDownloaded plays with downloadError,
 * cancelTrackInfoRequest wraps cancelTrackInfo, and updateTrackInfo sends the track fields to
 * putInfo. Callbacks call cancelTrackInfoRequest, write fields, call updateTrackInfo, set
 * trackInfoReady, then open dialog 2.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413492_e6c57c6853's player screen, with the fields and helpers that its callbacks
 * (Audioplayer_1590413492_e6c57c6853_DownloadCallback, _TrackInfoCallback, _NotCachedTask and
 * _ErrorTask) use. Its trackInfoReady flag is AudioplayerActivity's.
 */
public class Audioplayer_1590413492_e6c57c6853 extends AudioplayerActivity {
	/**
	 * Stored by the download callback for cancel or error codes and read when a download finishes;
	 * null until then.
	 */
	String downloadError;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413492_e6c57c6853_PlaylistManager.getPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413492_e6c57c6853_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413492_e6c57c6853_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413492_e6c57c6853_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new Audioplayer_1590413492_e6c57c6853_DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audioplayer_1590413492_e6c57c6853_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new Audioplayer_1590413492_e6c57c6853_NotCachedTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audioplayer_1590413492_e6c57c6853_ErrorTask(this);
	}

	void onTrackDownloaded(final AudioItem item, final DownloadResult result) {
		playDownloaded(item, result, downloadError);
	}

	void cancelTrackInfoRequest() {
		cancelTrackInfo();
	}

	void updateTrackInfo() {
		// Field order for putInfo is title, artist, album, year, comment, path, all read at call
		// time.
		putInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
	}

	/** Dialog 2 takes the place of the loading state. */
	void prepareTrackInfoDialog() {
		hideLoading();
	}
}
