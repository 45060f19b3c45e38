package com.eldaren.mkiapp.music;

/**
 * Fills the activity's info fields for one item once track info arrives, then shows dialog 2.
 */
final class AudioplayerActivity$17
  implements TrackInfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    AudioplayerActivity.access$5300(activity);
    activity.infoTitle = item.title;
    // With no track info, artist, album and genre are empty; title and URL still come from the
    // item.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoUrl = item.url;
    AudioplayerActivity.access$5100(activity);
    activity.trackInfoReady = true;
    AudioplayerActivity.access$5500(activity);
    activity.showDialog(2);
  }
}
