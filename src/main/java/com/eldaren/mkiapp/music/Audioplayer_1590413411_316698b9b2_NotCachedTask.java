/*
 * Runnable created per item by the activity's createNotCachedTask. It calls clearPending and
 * hideLoadingState first, then writes the six info fields, refreshes the view with updateTrackView
 * and sets trackInfoReady before dialog 2 opens.
 */
package com.eldaren.mkiapp.music;

/**
 * Fallback that shows the item's title and path only, with every other info field empty. Replaces
 * dialog 3 with dialog 2, as the TrackInfoCallback path does.
 */
final class Audioplayer_1590413411_316698b9b2_NotCachedTask
  implements Runnable
{
  final Audioplayer_1590413411_316698b9b2 activity;
  final AudioItem item;
  
  Audioplayer_1590413411_316698b9b2_NotCachedTask(Audioplayer_1590413411_316698b9b2 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.clearPending(this.activity);
    AudioplayerActivity.hideLoadingState(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    // Runs after all six fields are written, since updateTrackView reads them at call time.
    Audioplayer_1590413411_316698b9b2.updateTrackView(this.activity);
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
