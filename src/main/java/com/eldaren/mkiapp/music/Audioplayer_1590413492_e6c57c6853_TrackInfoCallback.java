package com.eldaren.mkiapp.music;

final class Audioplayer_1590413492_e6c57c6853_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1590413492_e6c57c6853 this$0;
  final AudioItem val$item;
  
  Audioplayer_1590413492_e6c57c6853_TrackInfoCallback(Audioplayer_1590413492_e6c57c6853 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Dismisses dialog 3 and stops the pending request before filling the fields and showing dialog
   * 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    this$0.cancelTrackInfoRequest();
    

    // Title and path come from the item, not from the metadata.
    this$0.trackTitle = val$item.title;
    
    // A null info still shows the dialog, with artist, album and year blank.
    if (info != null)
    {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackYear = info.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackComment = "";
    this$0.trackPath = val$item.path;
    

    this$0.updateTrackInfo();
    this$0.trackInfoReady = true;
    

    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
