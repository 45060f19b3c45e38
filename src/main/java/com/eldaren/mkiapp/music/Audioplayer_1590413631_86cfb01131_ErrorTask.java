/*
 * Reports a failed track-info lookup on the owner screen: run closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, with the owner as its context.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1590413631_86cfb01131_ErrorTask implements Runnable
{
    final Audioplayer_1590413631_86cfb01131 owner;

    Audioplayer_1590413631_86cfb01131_ErrorTask(Audioplayer_1590413631_86cfb01131 owner)
    {
            this.owner = owner;
    }

    @Override
    public final void run()
    {
            owner.removeDialog(3);
            // Dialog 3 is closed before the message shows.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
