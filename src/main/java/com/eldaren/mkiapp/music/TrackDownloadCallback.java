package com.eldaren.mkiapp.music;

final class TrackDownloadCallback implements Downloader.DownloadCallback {
	final AudioItem item;
	final Audioplayer_1590413454_a18123be97 outer;

	TrackDownloadCallback(Audioplayer_1590413454_a18123be97 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		// Passes the result along with the item this callback was created for.
		Audioplayer_1590413454_a18123be97.handleDownloadResult(outer, item, result);
	}

	@Override
	public final void onStatusChanged(String message, int code) {
		// Only STATUS_CANCELLED and STATUS_ERROR record the message on the activity. Other codes are
		// ignored.
		if (code == Downloader.STATUS_CANCELLED || code == Downloader.STATUS_ERROR)
			outer.downloadError = message;
	}
}
