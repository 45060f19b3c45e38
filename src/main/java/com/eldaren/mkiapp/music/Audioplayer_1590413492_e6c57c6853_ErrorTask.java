package com.eldaren.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1590413492_e6c57c6853_ErrorTask
  implements Runnable
{
  final Audioplayer_1590413492_e6c57c6853 this$0;
  
  Audioplayer_1590413492_e6c57c6853_ErrorTask(Audioplayer_1590413492_e6c57c6853 activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
