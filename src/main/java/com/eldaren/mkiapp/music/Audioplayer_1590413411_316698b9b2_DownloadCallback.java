/*
 * Download listener bound to one activity and one item; it only stores messages and forwards the
 * result, doing no work of its own.
 */
package com.eldaren.mkiapp.music;

/**
 * Hands the finished download to the activity. Only status messages with STATUS_CANCELLED or
 * STATUS_ERROR are kept, and others are dropped.
 */
final class Audioplayer_1590413411_316698b9b2_DownloadCallback implements Downloader.DownloadCallback
{
  final Audioplayer_1590413411_316698b9b2 activity;
  final AudioItem item;
  
  Audioplayer_1590413411_316698b9b2_DownloadCallback(Audioplayer_1590413411_316698b9b2 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDownloadResult(DownloadResult result)
  {
    Audioplayer_1590413411_316698b9b2.handleDownloadResult(this.activity, this.item, result);
  }
  
  @Override
  public final void onStatusChanged(String message, int code)
  {
    // Any other code leaves downloadMessage as it was, so the last cancel or error message
    // survives until the result arrives.
    if ((code == Downloader.STATUS_CANCELLED) || (code == Downloader.STATUS_ERROR)) {
      this.activity.downloadMessage = message;
    }
  }
}
