/*
 * Default download callback for screens that have none of their own. It holds the screen and the
 * tapped item and records cancel and error messages on the screen. Each result goes with the item
 * to AudioplayerActivity.handleDownloadResult, which plays it or shows the recorded message.
 */
package com.eldaren.mkiapp.music;

final class AudioplayerActivity_DownloadCallback implements Downloader.DownloadCallback {
	final AudioplayerActivity activity;


	AudioplayerActivity_DownloadCallback(final AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onDownloadResult(final DownloadResult result) {
		// The message shown is whatever onStatusChanged stored last, so a status must arrive
		// before a failed result for its message to appear.
		AudioplayerActivity.handleDownloadResult(this.activity, this.item, result);
	}

	/**
	 * Only STATUS_CANCELLED and STATUS_ERROR record the message on the activity; every other code is
	 * ignored.
	 */
	@Override
	public final void onStatusChanged(final String message, final int code) {
		switch (code) {
			case Downloader.STATUS_CANCELLED:
			case Downloader.STATUS_ERROR:
				this.activity.statusMessage = message;
				break;
		}
	}

	final AudioItem item;
}
