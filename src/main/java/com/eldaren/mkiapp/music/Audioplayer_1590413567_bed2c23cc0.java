/*
 * Connects the shared player activity to module 1590413567_bed2c23cc0's playlist manager: the
 * broadcast prefix, the load intent and the current playlist all go through that manager's static
 * methods. The four factory overrides build the module's callbacks, each given this activity, and
 * the helpers at the end pass the stored message and info fields on to base-class methods.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413567_bed2c23cc0's player screen, with the fields and helpers that its callbacks
 * (ItemDownloadCallback, ItemTrackInfoCallback, ItemInfoRunnable, TrackInfoErrorRunnable) use. Its
 * title, artist, album, genre and comment fields are AudioplayerActivity's.
 */
public class Audioplayer_1590413567_bed2c23cc0 extends AudioplayerActivity {
	/**
	 * Passed to playDownloaded by onItemDownloaded; this class never assigns it.
	 */
	String downloadMessage;
	/**
	 * Sixth and last value that refreshTrackInfo hands to putInfo.
	 */
	String infoDescription;
	boolean trackInfoShown;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413567_bed2c23cc0_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413567_bed2c23cc0_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413567_bed2c23cc0_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413567_bed2c23cc0_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new ItemDownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new ItemTrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new ItemInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new TrackInfoErrorRunnable(this);
	}

	/**
	 * Plays the item with whatever downloadMessage holds at the time of the call.
	 */
	void onItemDownloaded(final AudioItem item, final DownloadResult result) {
		playDownloaded(item, result, downloadMessage);
	}

	void cancelTrackInfoLookup() {
		cancelTrackInfo();
	}

	/**
	 * Passes the inherited title, artist, album, genre and comment, then infoDescription, to
	 * putInfo in that order.
	 */
	void refreshTrackInfo() {
		putInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}

	/** Dialog 2 takes the place of the loading state. */
	void prepareInfoDialog() {
		hideLoading();
	}
}
