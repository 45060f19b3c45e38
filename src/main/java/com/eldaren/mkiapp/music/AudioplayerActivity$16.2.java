package com.eldaren.mkiapp.music;

/**
 * Download callback for one audio item.
 */
final class AudioplayerActivity$16 implements Downloader.DownloadCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFinished(DownloadResult downloadResult)
  {
    // The final result is handed to the activity together with the item that was downloaded.
    AudioplayerActivity.access$3300(activity, item, downloadResult);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // only the messages for codes -3 and -1 are kept
    if ((code == -3) || (code == -1))
      activity.downloadErrorMessage = message;
  }
}
