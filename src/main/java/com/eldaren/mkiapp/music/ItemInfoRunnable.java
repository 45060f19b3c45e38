/*
 * Opens the info dialog for one item using only the item's own title and description. It clears
 * artist, album, genre and comment, then removes dialog 3 and shows dialog 2.
 */
package com.eldaren.mkiapp.music;

final class ItemInfoRunnable implements Runnable {
    ItemInfoRunnable(Audioplayer_1590413567_bed2c23cc0 player, AudioItem item) {
            owner = player;
            this.item = item;
    }

    @Override
    public final void run() {
            owner.removeDialog(3);
            owner.cancelTrackInfoLookup();
            // prepareInfoDialog runs here before the fields are filled. ItemTrackInfoCallback
            // calls it after refreshTrackInfo instead.
            owner.prepareInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.refreshTrackInfo();
            owner.trackInfoShown = true;
            owner.showDialog(2);
        }

    private final Audioplayer_1590413567_bed2c23cc0 owner;
    private final AudioItem item;
}
