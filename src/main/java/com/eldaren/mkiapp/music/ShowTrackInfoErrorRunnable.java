/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1590413454_a18123be97 outer;

	ShowTrackInfoErrorRunnable(Audioplayer_1590413454_a18123be97 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
