package com.eldaren.mkiapp.music;

/**
 * Shows track info from the item alone, with every tag field blank. Unlike
 * ShowTrackInfoCallback, hideLoadingState runs before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1590413454_a18123be97 outer;

	ShowTrackInfoRunnable(Audioplayer_1590413454_a18123be97 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioplayerActivity.clearPending(outer);
		AudioplayerActivity.hideLoadingState(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoSubtitle = item.subtitle;
		Audioplayer_1590413454_a18123be97.updateTrackView(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
