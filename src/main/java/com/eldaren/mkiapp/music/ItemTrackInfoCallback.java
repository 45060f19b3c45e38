/*
 * Receives a track-info lookup result for one item and fills the player's info fields from it. It
 * then replaces dialog 3 with dialog 2, stopping any pending lookup first.
 */
package com.eldaren.mkiapp.music;

final class ItemTrackInfoCallback implements TrackInfoCallback {

    ItemTrackInfoCallback(Audioplayer_1590413567_bed2c23cc0 player, AudioItem item) {
        owner = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoLookup();
        owner.infoTitle = item.title;
        // A null result leaves artist, album and genre as empty strings rather than null. Title
        // and description always come from the item, and comment is always cleared.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfo();
        owner.trackInfoShown = true;
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }

    private final Audioplayer_1590413567_bed2c23cc0 owner;
    private final AudioItem item;
}
