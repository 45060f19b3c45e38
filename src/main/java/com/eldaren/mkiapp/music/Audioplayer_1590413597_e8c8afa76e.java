/*
 * Connects the shared player activity to module 1590413597_e8c8afa76e's playlist manager. The
 * broadcast prefix, the load intent and the current playlist all go through that manager's static
 * methods, so this screen and the manager share one static playlist.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413597_e8c8afa76e's player screen. It has no callbacks of its own: it uses
 * AudioplayerActivity_DownloadCallback, _TrackInfoCallback, _NotCachedTask and _ErrorTask.
 */
public class Audioplayer_1590413597_e8c8afa76e extends AudioplayerActivity {
	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413597_e8c8afa76e_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413597_e8c8afa76e_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413597_e8c8afa76e_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413597_e8c8afa76e_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
