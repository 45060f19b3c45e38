package com.eldaren.mkiapp.music;

/**
 * Adapts Track Info fetcher listener interface to receive playlist events directly by associating a given event handler for a given AudioItem
 *
 */
final class PlaylistListenerAdapter implements Downloader.DownloadCallback {

    /**
     * AudioItem to associate with the adapter
     */
    final AudioItem item;

    /**
     * The Activity which owns the adapter
     */
    final Audioplayer_1590413332_b0f25bdc1e outer;

    PlaylistListenerAdapter(Audioplayer_1590413332_b0f25bdc1e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Each event is passed with this adapter's item, so one handler can serve listeners for
     * several items.
     */
    @Override
    public final void onDownloadResult(DownloadResult event) {
        Audioplayer_1590413332_b0f25bdc1e.handlePlaylistEvent(outer, item, event);
    }

    /**
     * Other status codes leave the previous errorMessage unchanged.
     */
    @Override
    public final void onStatusChanged(String message, int status) {
        // Keep the message only for STATUS_CANCELLED and STATUS_ERROR
        if (status == Downloader.STATUS_CANCELLED || status == Downloader.STATUS_ERROR) {
            outer.errorMessage = message;
        }
    }
}
