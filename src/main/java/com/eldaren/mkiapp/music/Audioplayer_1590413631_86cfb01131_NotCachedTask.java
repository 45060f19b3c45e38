/*
 * Shows basic info for an item that has no cached track info. run clears the owner's pending and
 * loading state, fills the info fields from the item, pushes them to the view through
 * updateTrackView, marks infoReady and opens dialog 2.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413631_86cfb01131_NotCachedTask implements Runnable
{
  final AudioItem item;
  final Audioplayer_1590413631_86cfb01131 owner;

  Audioplayer_1590413631_86cfb01131_NotCachedTask(Audioplayer_1590413631_86cfb01131 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fills the info fields without track info. Only title and file name come from the item; the
    // rest become empty strings.
    this.owner.removeDialog(3);
    AudioplayerActivity.clearPending(this.owner);
    AudioplayerActivity.hideLoadingState(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoComment = "";
    this.owner.infoNote = "";
    this.owner.infoFileName = this.item.fileName;
    Audioplayer_1590413631_86cfb01131.updateTrackView(this.owner);
    this.owner.infoReady = true;
    this.owner.showDialog(2);
  }
}
