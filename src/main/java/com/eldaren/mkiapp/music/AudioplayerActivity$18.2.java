package com.eldaren.mkiapp.music;

/**
 * Shows the info dialog with only the item's title and URL. Every other info field is empty.
 */
final class AudioplayerActivity$18 implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    AudioplayerActivity.access$5300(activity);
    AudioplayerActivity.access$5500(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoUrl = item.url;
    AudioplayerActivity.access$5100(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
