/*
 * Default failure task for the tag dialog: requestTrackInfo runs it after hiding the loading
 * state, and it drops the cached progress dialog and shows a toast saying the tags could not be
 * read.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class AudioplayerActivity_ErrorTask implements Runnable {
	final AudioplayerActivity activity;


	AudioplayerActivity_ErrorTask(final AudioplayerActivity activity) {
		this.activity = activity;
	}


	/**
	 * Only clears dialog 3 and shows a message; the track fields and trackInfoReady stay
	 * unchanged.
	 */
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
