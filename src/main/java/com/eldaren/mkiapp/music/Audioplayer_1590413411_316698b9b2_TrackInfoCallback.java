/*
 * Callback created per item by createTrackInfoCallback. It calls clearPending, fills title and
 * path from the item and artist, album and year from the result, and refreshes the view through
 * updateTrackView. Only then does it call hideLoadingState, later than the not-cached task does.
 */
package com.eldaren.mkiapp.music;

/**
 * Replaces dialog 3 with dialog 2 once track info arrives. A null trackInfo leaves artist, album
 * and year empty, and the comment is always empty.
 */
final class Audioplayer_1590413411_316698b9b2_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1590413411_316698b9b2 activity;
  final AudioItem item;
  
  Audioplayer_1590413411_316698b9b2_TrackInfoCallback(Audioplayer_1590413411_316698b9b2 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.clearPending(this.activity);
    // Title comes from the item in both branches; the result's fields supply only artist, album
    // and year.
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1590413411_316698b9b2.updateTrackView(this.activity);
    // Set before dialog 2 is shown, so the info fields are complete when it opens.
    this.activity.trackInfoReady = true;
    AudioplayerActivity.hideLoadingState(this.activity);
    this.activity.showDialog(2);
  }
}
