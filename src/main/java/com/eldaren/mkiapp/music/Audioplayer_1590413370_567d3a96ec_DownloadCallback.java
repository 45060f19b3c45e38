/*
 * Download listener for one item. Cancel and error status messages are stored on the activity, and
 * the final result is handed, with the captured item, to handleDownloadResult, which plays it with
 * the last stored message.
 */
package com.eldaren.mkiapp.music;

/**
 * Download callback tied to one audio item. It keeps selected messages and passes the result on
 * together with that item.
 */
final class Audioplayer_1590413370_567d3a96ec_DownloadCallback implements Downloader.DownloadCallback {
    final Audioplayer_1590413370_567d3a96ec activity;
    final AudioItem item;

    @Override
    public final void onStatusChanged(String message, int code) {
        // Only STATUS_ERROR and STATUS_CANCELLED update downloadMessage. Messages with any other code
        // are dropped.
        if (code == Downloader.STATUS_CANCELLED ||
                code == Downloader.STATUS_ERROR) {
            activity.downloadMessage = message;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        // downloadMessage is read inside this call, so the message passed is whichever error or
        // cancel message came last before the result.
        Audioplayer_1590413370_567d3a96ec.handleDownloadResult(activity, item, result);
    }

    Audioplayer_1590413370_567d3a96ec_DownloadCallback(Audioplayer_1590413370_567d3a96ec activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
