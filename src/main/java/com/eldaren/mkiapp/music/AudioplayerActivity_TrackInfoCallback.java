/*
 * Default callback for tags that were read: it ends the request, takes artist, album, year and
 * genre from the tags and the title, path and URL from the item, lays them into the info view and
 * shows the tag dialog.
 */
package com.eldaren.mkiapp.music;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {
	final AudioplayerActivity activity;


	AudioplayerActivity_TrackInfoCallback(final AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is dropped and the request forgotten before anything is shown.
		this.activity.removeDialog(3);
		AudioplayerActivity.clearPending(this.activity);
		this.activity.infoTitle = this.item.title;
		// Without track info the fields are blanked, so the dialog never shows values left over
		// from an earlier track.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
			this.activity.infoGenre = "";
		}
		// The comment stays blank even when tags were read.
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		this.activity.infoUrl = this.item.url;
		AudioplayerActivity.updateTrackView(this.activity);
		// Set after the view is updated and before the dialog is shown.
		this.activity.trackInfoReady = true;
		
		AudioplayerActivity.hideLoadingState(this.activity);
		this.activity.showDialog(2);
	}

	final AudioItem item;
}
