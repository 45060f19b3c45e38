/*
 * Callback made per item by createTrackInfoCallback. It calls clearPending and writes the item
 * name and path and the result's title, artist and album into the edit fields. It then refreshes
 * the view through updateTrackView and sets editPending, and only then calls hideLoadingState
 * before opening dialog 2.
 */
package com.eldaren.mkiapp.music;

/**
 * This is a track-info callback that fills the player's edit fields for one item and opens dialog
 * 2.
 */
final class Audioplayer_1590413532_7d77258a80_TrackInfoCallback
implements TrackInfoCallback {

    final Audioplayer_1590413532_7d77258a80 player;
    
    final AudioItem item;
    
    Audioplayer_1590413532_7d77258a80_TrackInfoCallback(
            final Audioplayer_1590413532_7d77258a80 player, 
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    
    /**
     * Copy the details into the player's fields and show the dialog.
     * Empty strings are used when no track info was received.
     */
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        player.removeDialog(3);
        AudioplayerActivity.clearPending(player);
        // The item name, not the result, fills the first putInfo argument; the result's title goes
        // to editTitle.
        player.editItemName = item.name;
        if (trackInfo != null) {
            player.editTitle = trackInfo.title;
            player.editArtist = trackInfo.artist;
            player.editAlbum = trackInfo.album;
        } else {
            // With no track info the fields become empty strings, so the dialog never gets null
            // values from this path.
            player.editTitle = "";
            player.editArtist = "";
            player.editAlbum = "";
        }
        // The comment field is always cleared, whatever the track info holds.
        player.editComment = "";
        // The path always comes from the item, never from the track info.
        player.editItemPath = item.path;
        Audioplayer_1590413532_7d77258a80.updateTrackView(player);
        // editPending is set before showDialog(2) is called.
        player.editPending = true;
        // Called after the view update, later than in the not-cached task.
        AudioplayerActivity.hideLoadingState(player);
        player.showDialog(2);
    }
}
