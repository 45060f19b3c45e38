/*
 * Runnable made per item by createNotCachedTask that fills the player's edit fields from the item
 * alone and opens dialog 2.
 */
package com.eldaren.mkiapp.music;

/**
 * This does the same as the TrackInfoCallback with no track info, leaving all text fields blank.
 */
final class Audioplayer_1590413532_7d77258a80_NotCachedTask
implements Runnable {

    final Audioplayer_1590413532_7d77258a80 player;
    
    final AudioItem item;
    
    Audioplayer_1590413532_7d77258a80_NotCachedTask(final Audioplayer_1590413532_7d77258a80 player, 
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is dismissed before the edit fields are reset and dialog 2 is shown.
        player.removeDialog(3);
        AudioplayerActivity.clearPending(player);
        // Here hideLoadingState runs before the fields are written; the track-info callback calls
        // it after updateTrackView.
        AudioplayerActivity.hideLoadingState(player);
        // Name and path come from the item; title, artist, album and comment are all blanked.
        player.editItemName = item.name;
        player.editTitle = "";
        player.editArtist = "";
        player.editAlbum = "";
        player.editComment = "";
        player.editItemPath = item.path;
        Audioplayer_1590413532_7d77258a80.updateTrackView(player);
        player.editPending = true;
        player.showDialog(2);
    }
}
