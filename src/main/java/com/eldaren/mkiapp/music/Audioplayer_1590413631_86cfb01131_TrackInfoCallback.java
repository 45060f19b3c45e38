package com.eldaren.mkiapp.music;

final class Audioplayer_1590413631_86cfb01131_TrackInfoCallback implements TrackInfoCallback
{
  final AudioItem val$a;
  final Audioplayer_1590413631_86cfb01131 owner;

  Audioplayer_1590413631_86cfb01131_TrackInfoCallback(Audioplayer_1590413631_86cfb01131 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 opens, and infoReady is set before showDialog.
    this.owner.removeDialog(3);
    AudioplayerActivity.clearPending(this.owner);
    this.owner.infoTitle = this.val$a.title;
    // Without track info, artist, album and comment become empty strings rather than keeping
    // earlier values.
    if (paramTrackInfo != null)
    {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoAlbum = paramTrackInfo.album;
      this.owner.infoComment = paramTrackInfo.comment;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoComment = "";
    }
    this.owner.infoNote = "";
    this.owner.infoFileName = this.val$a.fileName;
    Audioplayer_1590413631_86cfb01131.updateTrackView(this.owner);
    this.owner.infoReady = true;
    AudioplayerActivity.hideLoadingState(this.owner);
    this.owner.showDialog(2);
  }
}
