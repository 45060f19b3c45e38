/*
 * Runnable returned by the player's createErrorTask. Unlike the track-info callback, it sets no
 * edit field and leaves editPending as it was, so the earlier item's edit data stays in place.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

/**
 * This dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1590413532_7d77258a80_ErrorTask
implements Runnable {

    final Audioplayer_1590413532_7d77258a80 player;
    
    Audioplayer_1590413532_7d77258a80_ErrorTask(final Audioplayer_1590413532_7d77258a80 player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        // A long toast is used. No edit dialog is opened on this path.
        Toast.makeText(player, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
