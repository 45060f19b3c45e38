package com.eldaren.mkiapp.music;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1590413454_a18123be97 outer;

	ShowTrackInfoCallback(Audioplayer_1590413454_a18123be97 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audioplayer_1590413454_a18123be97.access$5300(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always cleared, whatever the result holds.
		outer.infoComment = "";
		outer.infoSubtitle = item.subtitle;
		Audioplayer_1590413454_a18123be97.access$5100(outer);
		outer.showTrackInfo = true;
		Audioplayer_1590413454_a18123be97.access$5500(outer);
		outer.showDialog(2);
	}
}
