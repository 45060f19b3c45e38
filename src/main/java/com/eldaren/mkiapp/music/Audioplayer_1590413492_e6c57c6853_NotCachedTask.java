package com.eldaren.mkiapp.music;

final class Audioplayer_1590413492_e6c57c6853_NotCachedTask
  implements Runnable
{
  final Audioplayer_1590413492_e6c57c6853 this$0;
  final AudioItem val$item;
  
  Audioplayer_1590413492_e6c57c6853_NotCachedTask(Audioplayer_1590413492_e6c57c6853 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Fallback with no metadata. It shows dialog 2 with only the item's title and path filled in.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.cancelTrackInfoRequest();
    this$0.prepareTrackInfoDialog();
    
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackComment = "";
    this$0.trackPath = val$item.path;
    

    this$0.updateTrackInfo();
    this$0.trackInfoReady = true;
    

    this$0.showDialog(2);
  }
}
