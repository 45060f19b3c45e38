/*
 * Takes the fetched tags for one audio item and copies them into the activity's track-info fields,
 * using empty strings when no tags came back. It then refreshes the track view and shows a dialog.
 * The title and subtitle always come from the item, never from the tags.
 */
package com.eldaren.mkiapp.music;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1590413454_a18123be97 outer;

	ShowTrackInfoCallback(Audioplayer_1590413454_a18123be97 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 goes before any field changes, and dialog 2 is shown only once every field is
		// set and the view is updated.
		outer.removeDialog(3);
		AudioplayerActivity.clearPending(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always cleared, whatever the result holds.
		outer.infoComment = "";
		outer.infoSubtitle = item.subtitle;
		Audioplayer_1590413454_a18123be97.updateTrackView(outer);
		outer.showTrackInfo = true;
		AudioplayerActivity.hideLoadingState(outer);
		outer.showDialog(2);
	}
}
