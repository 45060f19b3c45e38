/*
 * Listener made per item by the player's createDownloadCallback. Status changes only update
 * lastErrorMessage. The final result goes to handleDownloadResult, which reads lastErrorMessage at
 * that moment, so the message played with is the last cancel or error message received.
 */
package com.eldaren.mkiapp.music;

/**
 * This is a download callback bound to one player and one item.
 */
final class Audioplayer_1590413532_7d77258a80_DownloadCallback
implements Downloader.DownloadCallback {

    /**
     * Player that owns lastErrorMessage; the field is written here and read by
     * handleDownloadResult.
     */
    final Audioplayer_1590413532_7d77258a80 player;
    
    final AudioItem item;
    
    Audioplayer_1590413532_7d77258a80_DownloadCallback(
            final Audioplayer_1590413532_7d77258a80 player, 
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Passes the download result for the item on to the player.
     */
    @Override
    public void onDownloadResult(final DownloadResult result) {
        // The result is handed to the player together with the item it belongs to.
        Audioplayer_1590413532_7d77258a80.handleDownloadResult(player, item, result);
    }

    /**
     * Remembers the message when the status code is STATUS_CANCELLED or STATUS_ERROR.
     */
    @Override
    public void onStatusChanged(final String message, final int code) {
        // Only these two codes record the message. Other codes are ignored and leave
        // lastErrorMessage as it was.
        if (code == Downloader.STATUS_CANCELLED
                || code == Downloader.STATUS_ERROR) {
            player.lastErrorMessage = message;
        }
    }
}
