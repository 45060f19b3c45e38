/*
 * Runnable bound to one item that fills the activity's track fields from the item alone and opens
 * dialog 2.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413492_e6c57c6853_NotCachedTask
  implements Runnable
{
  final Audioplayer_1590413492_e6c57c6853 activity;
  final AudioItem item;
  
  Audioplayer_1590413492_e6c57c6853_NotCachedTask(Audioplayer_1590413492_e6c57c6853 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fallback with no metadata. It shows dialog 2 with only the item's title and path filled in.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    // Here the loading state is hidden before the fields are written; the track-info callback does
    // this after, right before dialog 2.
    activity.prepareTrackInfoDialog();
    
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackPath = item.path;
    

    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    

    activity.showDialog(2);
  }
}
