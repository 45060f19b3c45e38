/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving all track fields and trackInfoShown untouched.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1590413370_567d3a96ec_ErrorTask implements Runnable {

    final Audioplayer_1590413370_567d3a96ec activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1590413370_567d3a96ec_ErrorTask(Audioplayer_1590413370_567d3a96ec activity) {
        super();
        this.activity = activity;
    }
}
