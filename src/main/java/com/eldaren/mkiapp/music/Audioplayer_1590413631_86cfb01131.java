/*
 * Connects the shared player activity to module 1590413631_86cfb01131's playlist manager and
 * creates that module's four callback objects, each given this activity. The download callback and
 * the not-cached task write into the fields here, and the two static helpers pass them to the base
 * class: handleDownloadResult plays a download with errorMessage, and updateTrackView shows the
 * info fields.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413631_86cfb01131's player screen, with the fields and helpers that its callbacks
 * (Audioplayer_1590413631_86cfb01131_DownloadCallback, _TrackInfoCallback, _NotCachedTask and
 * _ErrorTask) use. Its title, artist, album and comment fields are AudioplayerActivity's.
 */
public class Audioplayer_1590413631_86cfb01131 extends AudioplayerActivity {
	/**
	 * Filled by the download callback on a cancelled or failed status, and handed to
	 * playDownloaded by handleDownloadResult.
	 */
	String errorMessage;
	String infoNote;
	/**
	 * Last value passed to putInfo; the not-cached task copies the item's file name here.
	 */
	String infoFileName;
	/**
	 * Set to true by the not-cached task after the view is updated and before dialog 2 shows.
	 */
	boolean infoReady;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413631_86cfb01131_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413631_86cfb01131_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413631_86cfb01131_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413631_86cfb01131_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new Audioplayer_1590413631_86cfb01131_DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audioplayer_1590413631_86cfb01131_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new Audioplayer_1590413631_86cfb01131_NotCachedTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audioplayer_1590413631_86cfb01131_ErrorTask(this);
	}

	static void handleDownloadResult(final Audioplayer_1590413631_86cfb01131 activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.errorMessage);
	}

	/**
	 * Argument order is title, artist, album, comment, note, file name; genre is not passed.
	 */
	static void updateTrackView(final Audioplayer_1590413631_86cfb01131 activity) {
		activity.putInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoComment, activity.infoNote, activity.infoFileName);
	}
}
