/*
 * Runnable that removes dialog 3 on its owner screen and then shows the unable_to_get_track_info
 * string as a long toast; it opens no other dialog.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1590413265_27683bb2d9_ErrorTask implements Runnable
{
    final Audioplayer_1590413265_27683bb2d9 owner;

    Audioplayer_1590413265_27683bb2d9_ErrorTask(final Audioplayer_1590413265_27683bb2d9 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // No track fields are changed on this path.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
