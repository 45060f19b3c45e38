/*
 * Connects Downloader's two callbacks to the player activity for one AudioItem. Messages of a
 * cancelled or failed download are stored on the activity, and the result that follows is
 * forwarded with the item to its static handler.
 */
package com.eldaren.mkiapp.music;

/**
 * Adapts the download callback to the activity's handler of download results for a given AudioItem
 *
 */
final class DownloadCallbackAdapter implements Downloader.DownloadCallback {

    /**
     * AudioItem to associate with the adapter
     */
    final AudioItem item;

    /**
     * The Activity which owns the adapter
     */
    final Audioplayer_1590413332_b0f25bdc1e outer;

    DownloadCallbackAdapter(Audioplayer_1590413332_b0f25bdc1e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Each result is passed with this adapter's item, so one handler can serve callbacks for
     * several items.
     */
    @Override
    public final void onDownloadResult(DownloadResult result) {
        // For a cancel or failure, Downloader calls onStatusChanged before this method, so
        // errorMessage already holds that message when the handler runs.
        Audioplayer_1590413332_b0f25bdc1e.handleDownloadResult(outer, item, result);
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
