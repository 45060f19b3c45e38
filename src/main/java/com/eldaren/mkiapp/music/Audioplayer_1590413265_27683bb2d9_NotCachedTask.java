/*
 * Runnable that shows dialog 2 for one item without fetched metadata: it takes the item's title
 * and path, blanks the owner's artist, album, genre and comment fields, refreshes the track view,
 * then raises the showingTrackInfo flag and opens the dialog.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413265_27683bb2d9_NotCachedTask implements Runnable
{
    final Audioplayer_1590413265_27683bb2d9 owner;
    final AudioItem item;

    Audioplayer_1590413265_27683bb2d9_NotCachedTask(final Audioplayer_1590413265_27683bb2d9 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fallback with no fetched info: every field except title and path is blanked.
        this.owner.removeDialog(3);
        AudioplayerActivity.clearPending(this.owner);
        // hideLoadingState runs here before the fields are set, unlike the TrackInfo callback.
        AudioplayerActivity.hideLoadingState(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        Audioplayer_1590413265_27683bb2d9.updateTrackView(this.owner);
        // The flag is raised only after the fields and view are updated, just before dialog 2
        // opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
