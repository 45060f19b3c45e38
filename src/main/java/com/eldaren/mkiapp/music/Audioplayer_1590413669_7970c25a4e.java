/*
 * Connects the shared AudioplayerActivity screen to this module's playlist manager. Every hook
 * forwards to a static method of Audioplayer_1590413669_7970c25a4e_PlaylistManager, so the prefix,
 * the load intent and the current playlist all come from that manager rather than from fields of
 * the activity instance.
 */
package com.eldaren.mkiapp.music;

import android.content.Intent;

/**
 * Module 1590413669_7970c25a4e's player screen. It has no callbacks of its own: it uses
 * AudioplayerActivity_DownloadCallback, _TrackInfoCallback, _NotCachedTask and _ErrorTask.
 */
public class Audioplayer_1590413669_7970c25a4e extends AudioplayerActivity {
	@Override
	String getManagerPrefix() {
		return Audioplayer_1590413669_7970c25a4e_PlaylistManager.getPackagePrefix();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1590413669_7970c25a4e_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590413669_7970c25a4e_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1590413669_7970c25a4e_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
