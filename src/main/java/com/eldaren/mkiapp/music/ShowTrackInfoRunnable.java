package com.eldaren.mkiapp.music;

/**
 * Shows track info from the item alone, with every tag field blank. Unlike
 * ShowTrackInfoCallback, access$5500 runs before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1590413454_a18123be97 outer;

	ShowTrackInfoRunnable(Audioplayer_1590413454_a18123be97 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1590413454_a18123be97.access$5300(outer);
		Audioplayer_1590413454_a18123be97.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoSubtitle = item.subtitle;
		Audioplayer_1590413454_a18123be97.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
