/*
 * Track-info callback bound to one item. It copies artist, album and year from the result into the
 * activity, clears the comment, sets the path from the item, and refreshes the view with
 * updateTrackInfo before trackInfoReady is set.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413492_e6c57c6853_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1590413492_e6c57c6853 activity;
  final AudioItem item;
  
  Audioplayer_1590413492_e6c57c6853_TrackInfoCallback(Audioplayer_1590413492_e6c57c6853 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Dismisses dialog 3 and stops the pending request before filling the fields and showing dialog
   * 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    

    // Title and path come from the item, not from the metadata.
    activity.trackTitle = item.title;
    
    // A null info still shows the dialog, with artist, album and year blank.
    if (info != null)
    {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackYear = info.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // Cleared on both branches, so no comment from an earlier item remains.
    activity.trackComment = "";
    activity.trackPath = item.path;
    

    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    

    // Called only after the fields and flag are set.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
