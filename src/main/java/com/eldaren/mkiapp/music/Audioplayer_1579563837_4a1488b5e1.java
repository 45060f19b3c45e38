/*
 * Binds the shared player screen to its module's playlist manager: each abstract hook forwards to
 * the manager's static methods, and everything else comes from the base class.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1579563837_4a1488b5e1's player screen. It has no callbacks of its own: it uses
 * AudioplayerActivity_DownloadCallback, _TrackInfoCallback, _NotCachedTask and _ErrorTask.
 */
public class Audioplayer_1579563837_4a1488b5e1 extends AudioplayerActivity {
	@Override
	String getManagerPrefix() {
		// The prefix must contain .Audioplayer_, because expandPlaylist cuts the extras' prefix at
		// that point.
		return Audioplayer_1579563837_4a1488b5e1_PlaylistManager.getPackagePrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1579563837_4a1488b5e1_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579563837_4a1488b5e1_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1579563837_4a1488b5e1_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
