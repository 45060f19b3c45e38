/*
 * Download listener for one item that records cancel and error messages in the activity's
 * downloadError and forwards the final result, with its item, to onTrackDownloaded.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413492_e6c57c6853_DownloadCallback
  implements Downloader.DownloadCallback
{
  final Audioplayer_1590413492_e6c57c6853 activity;
  final AudioItem item;
  
  Audioplayer_1590413492_e6c57c6853_DownloadCallback(Audioplayer_1590413492_e6c57c6853 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Callback for one track's download, tied to the item it was started for.
   */
  @Override
  public final void onDownloadResult(DownloadResult result)
  {
    // downloadError is read inside onTrackDownloaded, so the message used is the last one stored
    // before this call.
    activity.onTrackDownloaded(item, result);
  }
  
  @Override
  public final void onStatusChanged(String message, int code)
  {
    // Only STATUS_CANCELLED and STATUS_ERROR record the message. Any other code is dropped.
    if ((code == Downloader.STATUS_CANCELLED) || (code == Downloader.STATUS_ERROR)) {
      activity.downloadError = message;
    }
  }
}
