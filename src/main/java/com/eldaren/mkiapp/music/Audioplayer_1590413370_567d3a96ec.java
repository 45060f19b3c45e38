/*
 * Player screen that ties AudioplayerActivity to one playlist manager and four callback classes,
 * each built new per call by the factory overrides. Those callbacks store the download message and
 * track fields here, then use dismissToasts, showTrackInfo and claimAudioFocus. showLoadingState
 * is overridden to do nothing.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;
import android.media.AudioManager;

/**
 * Module 1590413370_567d3a96ec's player screen, with the fields and helpers that its callbacks
 * (Audioplayer_1590413370_567d3a96ec_DownloadCallback, _TrackInfoCallback, _NotCachedTask and
 * _ErrorTask) use.
 */
public class Audioplayer_1590413370_567d3a96ec extends AudioplayerActivity {
	/**
	 * Read by handleDownloadResult and passed to playDownloaded; it starts as null until a
	 * callback stores a message.
	 */
	String downloadMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackUrl;
	boolean trackInfoShown;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413370_567d3a96ec_PlaylistManager.getPrefixForKeys();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413370_567d3a96ec_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413370_567d3a96ec_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413370_567d3a96ec_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new Audioplayer_1590413370_567d3a96ec_DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audioplayer_1590413370_567d3a96ec_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNotCachedTask(final AudioItem item) {
		return new Audioplayer_1590413370_567d3a96ec_NotCachedTask(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audioplayer_1590413370_567d3a96ec_ErrorTask(this);
	}

	static void handleDownloadResult(final Audioplayer_1590413370_567d3a96ec activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.downloadMessage);
	}

	void dismissToasts() {
		// The inherited toast field may be null, so cancel is called only when one exists.
		if (toast != null) {
			toast.cancel();
		}
	}

	void showTrackInfo() {
		putInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
	}

	/**
	 * Asks the system AudioManager for AUDIOFOCUS_GAIN on the music stream with a null listener,
	 * so this screen gets no callback when focus changes later; the returned result is ignored.
	 */
	void claimAudioFocus() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/** This screen's callbacks hide no loading state, so it shows none. */
	@Override
	void showLoadingState() {
	}
}
