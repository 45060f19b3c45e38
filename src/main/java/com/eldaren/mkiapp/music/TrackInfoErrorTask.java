package com.eldaren.mkiapp.music;

import android.widget.Toast;

/**
 * Task that handles the result when the call to retrieve track info has been completed with an error.
 *
 */
final class TrackInfoErrorTask implements Runnable {

    /**
     * Activity which owns the task
     */
    final Audioplayer_1590413332_b0f25bdc1e outer;

    TrackInfoErrorTask(Audioplayer_1590413332_b0f25bdc1e outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Cancel the progress dialog if visible
        outer.removeDialog(3);

        // Toast needs a Looper thread, so this task must run on the UI thread. Track fields and
        // infoLoaded are left as they were.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
