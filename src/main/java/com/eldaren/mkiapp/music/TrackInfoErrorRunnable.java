/*
 * Handles a failed track-info lookup: it removes dialog 3 from the player and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable (Audioplayer_1590413567_bed2c23cc0 player) {
        owner = player;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

    private final Audioplayer_1590413567_bed2c23cc0 owner;
}
