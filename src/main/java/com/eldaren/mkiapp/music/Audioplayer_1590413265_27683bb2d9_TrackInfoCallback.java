/*
 * Callback that takes the fetched TrackInfo for one captured item and shows it. Title and path
 * always come from the item, artist, album and genre come from the TrackInfo, and the comment is
 * cleared. After the owner's track view is refreshed and showingTrackInfo is set, hideLoadingState
 * runs and dialog 2 opens.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413265_27683bb2d9_TrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1590413265_27683bb2d9 owner;
    final AudioItem item;

    Audioplayer_1590413265_27683bb2d9_TrackInfoCallback(final Audioplayer_1590413265_27683bb2d9 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        AudioplayerActivity.clearPending(this.owner);
        // The title is taken from the item even when trackInfo is non-null; TrackInfo supplies
        // only artist, album and genre here.
        this.owner.trackTitle = this.item.title;
        // A null result leaves artist, album and genre as empty strings, not null; the comment is
        // always cleared.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        Audioplayer_1590413265_27683bb2d9.updateTrackView(this.owner);
        // Set before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        AudioplayerActivity.hideLoadingState(this.owner);
        this.owner.showDialog(2);
    }
}
