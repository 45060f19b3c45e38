package com.eldaren.mkiapp.music;

final class AudioplayerActivity$16 implements Downloader.DownloadCallback {
	final AudioplayerActivity activity;


	AudioplayerActivity$16(final AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onDownloadResult(final DownloadResult result) {
		AudioplayerActivity.handleDownloadResult(this.activity, this.item, result);
	}

	/**
	 * Only codes -3 and -1 record the media source on the activity; every other code is ignored.
	 */
	@Override
	public final void onStatusChanged(final String mediaSource, final int result) {
		switch (result) {
			case -3:
			case -1:
				this.activity.lastMediaSource = mediaSource;
				break;
		}
	}

	final AudioItem item;
}
