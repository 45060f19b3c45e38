/*
 * Error task returned by the activity's createErrorTask; it changes no info field or
 * trackInfoReady, so earlier track data stays in place.
 */
package com.eldaren.mkiapp.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No info dialog follows.
 */
final class Audioplayer_1590413411_316698b9b2_ErrorTask
  implements Runnable
{
  final Audioplayer_1590413411_316698b9b2 activity;
  
  Audioplayer_1590413411_316698b9b2_ErrorTask(Audioplayer_1590413411_316698b9b2 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
