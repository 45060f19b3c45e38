package com.eldaren.mkiapp.music;

final class Audioplayer_1590413492_e6c57c6853_DownloadCallback
  implements Downloader.DownloadCallback
{
  final Audioplayer_1590413492_e6c57c6853 this$0;
  final AudioItem val$item;
  
  Audioplayer_1590413492_e6c57c6853_DownloadCallback(Audioplayer_1590413492_e6c57c6853 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Callback for one track-info download, tied to the item it was started for.
   */
  @Override
  public final void onDownloadResult(DownloadResult dataList)
  {
    this$0.onTrackInfoDownloaded(val$item, dataList);
  }
  
  @Override
  public final void onStatusChanged(String msg, int errorCode)
  {
    // Only STATUS_CANCELLED and STATUS_ERROR record the message. Any other code is dropped.
    if ((errorCode == Downloader.STATUS_CANCELLED) || (errorCode == Downloader.STATUS_ERROR)) {
      this$0.trackInfoError = msg;
    }
  }
}
