/*
 * Passes download events for one AudioItem back to the player that created it. Results are
 * forwarded with the item attached; only cancel or error messages are stored on the player.
 */
package com.eldaren.mkiapp.music;

final class ItemDownloadCallback implements Downloader.DownloadCallback {

    ItemDownloadCallback(Audioplayer_1590413567_bed2c23cc0 player, AudioItem item) {
        this.owner = player;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        // The item is fixed at construction, so the player knows which download this result
        // belongs to.
        owner.onItemDownloaded(item, result);
    }

    @Override
    public final void onStatusChanged(String message, int status) {
        // Only these two status codes record the message. Other codes leave downloadMessage
        // unchanged.
        if (status == Downloader.STATUS_CANCELLED
            || status == Downloader.STATUS_ERROR) {
            owner.downloadMessage = message;
        }
    }

    private final Audioplayer_1590413567_bed2c23cc0 owner;
    private final AudioItem item;
}
