/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast; it
 * leaves trackInfoReady and all track fields unchanged.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1590413492_e6c57c6853_ErrorTask
  implements Runnable
{
  final Audioplayer_1590413492_e6c57c6853 activity;
  
  Audioplayer_1590413492_e6c57c6853_ErrorTask(Audioplayer_1590413492_e6c57c6853 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
