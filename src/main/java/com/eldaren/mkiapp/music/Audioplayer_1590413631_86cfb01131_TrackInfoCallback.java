/*
 * Takes the track info looked up for one AudioItem and copies it into the owning player's info
 * fields, then refreshes the track view, marks the info ready and opens dialog 2. The owner and
 * item are fixed at construction, so each lookup needs its own callback.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413631_86cfb01131_TrackInfoCallback implements TrackInfoCallback
{
  final AudioItem item;
  final Audioplayer_1590413631_86cfb01131 owner;

  Audioplayer_1590413631_86cfb01131_TrackInfoCallback(Audioplayer_1590413631_86cfb01131 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 opens, and infoReady is set before showDialog.
    this.owner.removeDialog(3);
    AudioplayerActivity.clearPending(this.owner);
    // The title always comes from the item, not from trackInfo, so it is set even when the lookup
    // returned nothing.
    this.owner.infoTitle = this.item.title;
    // Without track info, artist, album and comment become empty strings rather than keeping
    // earlier values.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoComment = trackInfo.comment;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoComment = "";
    }
    // The note is cleared on every lookup, with or without track info.
    this.owner.infoNote = "";
    this.owner.infoFileName = this.item.fileName;
    Audioplayer_1590413631_86cfb01131.updateTrackView(this.owner);
    this.owner.infoReady = true;
    AudioplayerActivity.hideLoadingState(this.owner);
    this.owner.showDialog(2);
  }
}
